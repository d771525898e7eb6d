// Stand-in for ShareSDK's store of the account a platform was authorised with.
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String userName;

    void put(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
