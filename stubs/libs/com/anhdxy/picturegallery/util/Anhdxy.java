// Stand-in for the anhdxy picture gallery's Anhdxy: reads the pictures picked from a gallery result
// (the intent's data URI, or its clip data for several); an empty list when nothing was picked.
package com.anhdxy.picturegallery.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Anhdxy {
    public static List<String> obtainResult(int requestCode, int resultCode, Intent data) {
        List<String> r = new ArrayList<>();
        if (resultCode != Activity.RESULT_OK || data == null) return r;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null) r.add(clip.getItemAt(i).getUri().toString());
        } else if (data.getData() != null) {
            r.add(data.getData().toString());
        }
        return r;
    }
}
