package net.bradalin.android.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FBundle implements Serializable {
    public String providerId;

    public FFile file;
    public List<FFile> children;

    /**
     * A placeholder with provider id "noprovider", FFile.empty() and a mutable empty children
     * list.
     */
    public static FBundle empty() {
        return new FBundle("noprovider", FFile.empty(), new ArrayList<FFile>());
    }

    public FBundle(String providerId, FFile file, List<FFile> children) {
        this.providerId = providerId;
        this.file = file;
        this.children = children;
    }
}
