/*
 * Serializable value carrying a conversation's name and id, set through the constructor or the
 * setters.
 */
package pl.cytetra.czaterlivechat.upload;

import java.io.Serializable;

public class UploadSeed implements Serializable {
    String conversationName;
    int conversationID;
    /**
     * No constructor or setter assigns the hash, so it stays null unless code in this package sets
     * the field directly.
     */
    String conversationHash;

    public UploadSeed(String conversationName, int conversationID) {
        setConversationName(conversationName);
        setConversationID(conversationID);
    }

    public String getConversationName() {
        return conversationName;
    }

    public int getConversationID() {
        return conversationID;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setConversationID(int conversationID) {
        this.conversationID = conversationID;
    }
}
