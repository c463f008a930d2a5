/*
 * Holds one conversation's name, hash and id. getData builds a list of these from a JSON array
 * whose objects carry the conversationName, hash and idConversation keys.
 */
package pl.cytetra.czaterlivechat.upload;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadData {
    private static final String TAG = UploadData.class.getSimpleName();

    public String conversationName;
    public String conversationHash;
    public int conversationID;

    public UploadData() {

    }
    public static ArrayList<UploadData> getData(Context mContext, JSONArray inArray) {
        ArrayList<UploadData> tempArray = new ArrayList<>();
        // A JSONException ends the loop, and the entries parsed before the bad element are still
        // returned, so a malformed first element yields an empty list.
        try {
            for(int i = 0, l = inArray.length(); i < l; i++) {
                JSONObject jsonObject = inArray.getJSONObject(i);
                UploadData uploadData = new UploadData();
                uploadData.conversationName = jsonObject.getString("conversationName");
                // The JSON key is "hash", not conversationHash.
                uploadData.conversationHash = jsonObject.getString("hash");
                uploadData.conversationID = jsonObject.getInt("idConversation");

                tempArray.add(uploadData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempArray;
    }

}
