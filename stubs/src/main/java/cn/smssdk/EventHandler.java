// Stand-in for the SMS verification SDK's event handler: the app subclasses it and is told,
// before and after, about each request (sending a code, checking a code).
package cn.smssdk;

public class EventHandler {

    public void beforeEvent(int event, Object data) {
    }

    public void afterEvent(int event, int result, Object data) {
    }
}
