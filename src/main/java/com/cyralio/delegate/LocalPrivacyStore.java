/*
 * Holds two preference files and a directory: data keeps the note draft and per-round marks, owner
 * records whose data it is, and privateDir holds downloaded files. Every method is synchronized on
 * the store and every edit uses commit, so a change is written before the method returns.
 */
package com.cyralio.delegate;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The tablet's private data for the bound participant: the note draft, the vote marks and the files
 * under files/delegate-private. The owner record (meeting, participant, epochs) is kept apart, so a
 * wipe does not forget whose data was wiped.
 */
public final class LocalPrivacyStore {
    private final SharedPreferences data;
    private final SharedPreferences owner;
    private final File privateDir;

    public LocalPrivacyStore(Context context) {
        data = context.getSharedPreferences("delegate_private_data", Context.MODE_PRIVATE);
        owner = context.getSharedPreferences("delegate_private_owner", Context.MODE_PRIVATE);
        privateDir = new File(context.getFilesDir(), "delegate-private");
    }

    public synchronized void saveNoteDraft(String text) {
        data.edit().putString("note_draft", text).commit();
    }

    public synchronized String loadNoteDraft() {
        return data.getString("note_draft", "");
    }

    public synchronized void markHasVoted(String roundId, int revision) {
        // There is one key per round: round R-1 voted at revision 2 stores voted_R-1 = 2.
        data.edit().putInt("voted_" + roundId, revision).commit();
    }

    public synchronized void markLocalChoiceDisplay(String roundId, String label) {
        data.edit().putString("choice_" + roundId, label).commit();
    }

    public synchronized void clearPrivateSessionData() {
        // Clears every key in data, including the marks of all rounds, while owner stays
        // untouched.
        data.edit().clear().commit();
        deleteTree(privateDir);
    }

    /** Returns true, after clearing the private data, when the owner or the privacy epoch changed. */
    public synchronized boolean reconcileOwner(String meetingId, String participantId, int epoch, int privacyEpoch) {
        // With no stored owner this is always true, since equals(null) is false. The plain epoch
        // is stored but not compared, so going from epoch 1 to 2 for the same participant keeps
        // the data.
        boolean changed = !meetingId.equals(owner.getString("meeting_id", null))
            || !participantId.equals(owner.getString("participant_id", null))
            || privacyEpoch != owner.getInt("privacy_epoch", 0);
        // Clearing comes before the owner is rewritten, so if the process stops in between, the
        // old owner remains and the next call clears again.
        if (changed) clearPrivateSessionData();
        owner.edit()
            .putString("meeting_id", meetingId)
            .putString("participant_id", participantId)
            .putInt("epoch", epoch)
            .putInt("privacy_epoch", privacyEpoch)
            .commit();
        return changed;
    }

    public synchronized int ownerPrivacyEpoch() {
        return owner.getInt("privacy_epoch", 0);
    }

    private static void deleteTree(File file) {
        // Children go first because a non-empty directory cannot be deleted; a plain file lists as
        // null and is simply deleted, and failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
