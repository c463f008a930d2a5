/*
 * Tests turning a JSON array of conversations into UploadData entries and showing them as
 * UploadAdapter rows, both built on the application context.
 */
package pl.cytetra.czaterlivechat.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import pl.cytetra.czaterlivechat.R;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getDataKeepsTheEntriesBeforeABadElement() throws Exception {
        // The second element's idConversation is text that isn't a number, so parsing stops there:
        // Anna is kept, and Jan and Ola, which come after it, are dropped.
        ArrayList<UploadData> data = UploadData.getData(app, new JSONArray("[{\"conversationName\":\"Anna\",\"hash\":\"abcdef123\",\"idConversation\":5},"
                + "{\"conversationName\":\"Jan\",\"hash\":\"x\",\"idConversation\":\"six\"},"
                + "{\"conversationName\":\"Ola\",\"hash\":\"y\",\"idConversation\":7}]"));

        assertEquals(1, data.size());
        assertEquals("Anna", data.get(0).conversationName);
        assertEquals("abcdef123", data.get(0).conversationHash);
        assertEquals(5, data.get(0).conversationID);
    }

    @Test
    public void rowsShowTheNameOrTheClientsShortHash() throws Exception {
        UploadAdapter adapter = new UploadAdapter(app, UploadData.getData(app, new JSONArray(
                "[{\"conversationName\":\"Anna\",\"hash\":\"abcdef123\",\"idConversation\":5},"
                + "{\"conversationName\":\"\",\"hash\":\"9f8e7d6c5b\",\"idConversation\":6}]")));
        FrameLayout parent = new FrameLayout(app);

        assertEquals(2, adapter.getCount());
        // getView gets a null convertView, so every row is inflated anew into the parent.
        assertEquals("Anna", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.listConversationName)).getText().toString());
        // An empty conversationName makes the row show the Klient: label with the first seven
        // characters of the hash, 9f8e7d6 from 9f8e7d6c5b.
        assertEquals("Klient: 9f8e7d6", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.listConversationName)).getText().toString());
    }
}
