package net.bradalin.android.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.bradalin.android.app.TestHost;
import net.bradalin.android.app.browser.DrawerJobsTest;
import net.bradalin.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B38 the old invite-friends screen, started by an Intent: the invite status, sending invites, sharing the link. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsJobsTest {

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void setUp() throws Exception {
        // Every test starts signed in; the screen reads the invite status with the account's
        // token.
        host.signIn();
    }

    private InviteFriendsActivity start() {
        return host.launch(InviteFriendsActivity.class, new Intent(host.app, InviteFriendsActivity.class));
    }

    @Test
    public void invitesAreSentAndTheStatusFollows() throws Exception {
        InviteFriendsActivity invite = start();
        EditText link = invite.findViewById(R.id.invite_link);
        TextView sent = invite.findViewById(R.id.invite_n_sent);
        // The link is empty until the status arrives.
        host.waitFor("the status", () -> link.getText().length() > 0);
        // The link is made of the server's address and the user's id.
        assertEquals(host.server.getUrl() + "/invite/u1", link.getText().toString());
        assertEquals("0", sent.getText().toString());

        EditText emails = invite.findViewById(R.id.invite_emails);
        // Two new addresses give a report of 2 sent and a status of 2.
        emails.setText("ana@example.com, bo@example.com");
        invite.findViewById(R.id.invite_invite).performClick();
        host.waitFor("the report", () -> DrawerJobsTest.shows(invite, "2 invitations sent"));
        host.waitFor("the new status", () -> "2".contentEquals(sent.getText()));

        // an address already invited or already a user's is not invited again
        emails.setText("ana@example.com;test@example.com carl@example.com");
        invite.findViewById(R.id.invite_invite).performClick();
        host.waitFor("the report", () -> DrawerJobsTest.shows(invite, "1 invitation sent 2 addresses already taken"));
        host.waitFor("the new status", () -> "3".contentEquals(sent.getText()));

        invite.findViewById(R.id.invite_share).performClick();
        // Sharing starts a chooser that wraps the SEND intent holding the link.
        Intent chooser = host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withTheBonusUsedUpOrNoStatusThereIsNothingToInvite() throws Exception {
        // No bonus left, so both buttons are off and there is no link.
        host.server.inviteMaxMB = 0;
        InviteFriendsActivity invite = start();
        TextView sent = invite.findViewById(R.id.invite_n_sent);
        host.waitFor("the status", () -> "0".contentEquals(sent.getText()));
        assertFalse(invite.findViewById(R.id.invite_share).isEnabled());
        assertFalse(invite.findViewById(R.id.invite_invite).isEnabled());
        assertEquals("", ((TextView) invite.findViewById(R.id.invite_link)).getText().toString());

        // With the server unreachable the status cannot be read, and the screen says so in a toast
        // and closes.
        host.server.setReachable(false);
        InviteFriendsActivity failed = start();
        host.waitFor("the screen to close", failed::isFinishing);
        assertEquals(failed.getString(R.string.invite_get_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
