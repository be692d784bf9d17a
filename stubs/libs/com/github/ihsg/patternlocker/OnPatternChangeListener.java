// Stand-in for PatternLocker's OnPatternChangeListener: told when a pattern starts, grows, ends and is cleared.
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    /** hitIndexList: the cells hit so far, in order, numbered 0 to 8 row by row. */
    void onChange(PatternLockerView view, List<Integer> hitIndexList);

    void onComplete(PatternLockerView view, List<Integer> hitIndexList);

    void onClear(PatternLockerView view);
}
