#!/usr/bin/env python3
"""Unpacks the aars (copied to target/aars) and compiles the app's resources with theirs through Debian's aapt.

Puts each aar's classes in target/classes (test-scope aars' in target/test-libs), rewrites the aars' res/ for aapt v1 (shared/DESIGN.md, "Using the aars"), runs one aapt call generating the R class of
the app and of every library package, restores core's lStar and writes Robolectric's test_config.properties."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
gen = os.path.join(target, 'generated-sources/r')
apk = os.path.join(target, 'res/resources.ap_')
LSTAR = '0x01010647'


def qualifier_too_new(folder):
    m = re.search(r'-v(\d+)$', folder)
    return m and int(m.group(1)) >= 30


def rewrite(src, dst):
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*/*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value.strip()
    for folder in sorted(os.listdir(src)):
        if qualifier_too_new(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith('.xml'):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            if not folder.startswith('values'):
                text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, name), 'w', encoding='utf-8').write(text)


def main():
    res_dirs, packages = [os.path.join(base, 'src/main/res')], ['net.bradalin.android.foundation']
    for aar in sorted(glob.glob(os.path.join(target, 'test-aars/*.aar'))):
        with zipfile.ZipFile(aar) as z:
            zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))).extractall(os.path.join(target, 'test-libs'))
    for aar in sorted(glob.glob(os.path.join(target, 'aars/*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            if 'classes.jar' in z.namelist():
                zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))).extractall(os.path.join(target, 'classes'))
            packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
            unpacked = os.path.join(target, 'aars-unpacked', name)
            shutil.rmtree(unpacked, ignore_errors=True)
            z.extractall(unpacked, [n for n in z.namelist() if n.startswith('res/')])
        if os.path.isdir(os.path.join(unpacked, 'res')):
            dst = os.path.join(target, 'aars-res', name)
            shutil.rmtree(dst, ignore_errors=True)
            rewrite(os.path.join(unpacked, 'res'), dst)
            res_dirs.append(dst)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.dirname(apk), exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', manifest,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '--extra-packages', ':'.join(packages), '-F', apk]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    share_app_r(packages)
    props = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=net.bradalin.app\n')


def share_app_r(packages):
    """aapt writes the same R for every package: keep the app's (without its comments) and let the others extend it."""
    app_r = os.path.join(gen, 'net/bradalin/app/R.java')
    text = re.sub(r'\s*/\*\*.*?\*/', '', open(app_r, encoding='utf-8').read(), flags=re.S)
    text = restore_lstar(text.replace('public static final class', 'public static class'))
    open(app_r, 'w', encoding='utf-8').write(text)
    kinds = re.findall(r'public static class (\w+)', text)
    for package in packages:
        path = os.path.join(gen, package.replace('.', '/'), 'R.java')
        with open(path, 'w', encoding='utf-8') as f:
            f.write(f'package {package};\n\npublic final class R {{\n' + ''.join(
                f'    public static final class {k} extends net.bradalin.app.R.{k} {{}}\n' for k in kinds) + '}\n')


def restore_lstar(text):
    """core's classes read R.styleable.ColorStateListItem_android_lStar: put android.R.attr.lStar back in its place."""
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
    ids = [int(x.strip(), 16) for x in m.group(1).split(',') if x.strip()] + [int(LSTAR, 16)]
    ids.sort()
    place = ids.index(int(LSTAR, 16))
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = {' +
                        ', '.join('0x%08x' % i for i in ids) + '};')

    def shift(f):
        n = int(f.group(2))
        return f'{f.group(1)}{n + 1 if n >= place else n};'
    text = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);', shift, text)
    return text.replace('public static final int ColorStateListItem_android_alpha',
                        f'public static final int ColorStateListItem_android_lStar = {place};\n'
                        '        public static final int ColorStateListItem_android_alpha')


if __name__ == '__main__':
    main()
