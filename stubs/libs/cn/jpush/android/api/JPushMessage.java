// Stand-in for the JPush SDK's JPushMessage: the result of an alias/tag operation.
package cn.jpush.android.api;

public class JPushMessage {
}
