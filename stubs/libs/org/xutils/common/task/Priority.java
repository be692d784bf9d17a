// Stand-in for xUtils3 (org.xutils.common.task.Priority): task priority (kept, not used to order requests).
package org.xutils.common.task;

public enum Priority { BG_TOP }
