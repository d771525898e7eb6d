/*
 * Carries a user's profile, balance, counters and linked account data, built from a server JSON
 * object by getInstance and kept on disk between runs. getInstance passes forty-two values by
 * position into the large constructor, which cleans a few of them before storing; after that the
 * fields are plain getter and setter pairs. saveToLocal writes the whole object with Java
 * serialization to user.data under Common.DIR_CACHE, and toRead loads it back from the same path.
 * toRead returns null when no readable copy exists, so the file must be written before it can be
 * read.
 */
package com.melnoza.bingo.entity;

import com.melnoza.bingo.common.Common;
import com.melnoza.bingo.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User entity
 *
 */
public class UserEntity implements Serializable {

    /**
     * Every String here starts as null, with or without the explicit initialiser. commpany is
     * never set by the constructors or getInstance, so after parsing it stays null until
     * setCommpany is called.
     */
    private String summary = null, sex = null, type_name = null, nick_name = null, user_name = null,
                mobile = null, commpany = null, brithday = null,
                address = null, email = null, faceimg = null, type_id = null, safe_answer = null,
                telphone = null, amount = null, vip = null, reg_time = null, rep_ip = null, password = null,qq=null,imaccount,
                viplimit,needdeposit,bgImage;
    private String safecode, TokeId, TokeStatus, sina_id, sina_name, wechat_id, wechat_name;
    /**
     * All start at 0 and are filled by getInstance through getInt, which throws JSONException for
     * a value that is neither a number nor a numeric string.
     */
    private int exp = 0, id = 0, group_id = 0, is_lock = 0, attCount = 0, comCount = 0, point = 0, collCount = 0,
                IsShare, deposit, ReceiveOrderNum;
    private String safe_question = null;
    /**
     * Not part of the JSON or the large constructor, so a freshly parsed user reports false. It is
     * still saved and restored with the rest of the object by saveToLocal and toRead.
     */
    private boolean isLogin = false;

    public UserEntity() {
    }

    /**
     * Builds a bare user holding only mobile and password; every other field stays null or 0,
     * including amount.
     */
    public UserEntity(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }
    public UserEntity(String summary, String sex, String safe_answer,
					  String password, String telphone, int collCount, String amount, int id,
					  String nick_name, String vip, String brithday, int is_lock, String qq, String rep_ip,
					  String reg_time, int group_id, String faceimg, String type_id, int exp,
					  int point, String user_name, String address, String email,
					  String safe_question, String type_name, int attCount, int comCount,
					  String mobile, String imaccount,String safecode,String TokeId,String TokeStatus,int IsShare,
					  String sina_id,String sina_name,String wechat_id,String wechat_name,int deposit,int ReceiveOrderNum,
					  String viplimit,String needdeposit,String bgimage) {
        // Only summary, sex and qq turn the text "null" into an empty string. Every other String,
        // such as email, keeps "null" as given.
        this.summary = "null".equals(summary)?"":summary;
        this.sex = "null".equals(sex)?"":sex;
        this.safe_answer = safe_answer;
        this.password = password;
        this.telphone = telphone;
        this.collCount = collCount;
        // Parses the balance, then reformats it to two decimals using the default locale: "12.5"
        // becomes "12.50" and "3.456" becomes "3.46". A null amount throws NullPointerException,
        // and non-numeric text, including "null", throws NumberFormatException. Neither is a
        // JSONException, so callers of getInstance that catch only that will not catch them.
        this.amount = String.format("%.2f",Double.valueOf(amount));
        // Logs the formatted balance each time a user is constructed this way.
        LogUtil.i(this.amount);
        this.id = id;
        this.nick_name = nick_name;
        this.vip = vip;
        this.brithday = brithday;
        this.is_lock = is_lock;
        this.qq =  "null".equals(qq)?"":qq;
        this.rep_ip = rep_ip;
        this.reg_time = reg_time;
        this.group_id = group_id;
        this.faceimg = faceimg;
        this.type_id = type_id;
        this.exp = exp;
        this.point = point;
        this.user_name = user_name;
        this.address = address;
        this.email = email;
        this.safe_question = safe_question;
        this.type_name = type_name;
        this.attCount = attCount;
        this.comCount = comCount;
        this.mobile = mobile;
        this.imaccount = imaccount;
        this.safecode=safecode;
        this.TokeId=TokeId;
        this.TokeStatus=TokeStatus;
        this.IsShare=IsShare;
        this.sina_id=sina_id;
        this.sina_name=sina_name;
        this.wechat_id=wechat_id;
        this.wechat_name=wechat_name;
        this.deposit=deposit;
        this.ReceiveOrderNum=ReceiveOrderNum;
        this.viplimit=viplimit;
        this.needdeposit=needdeposit;
        // The parameter is named bgimage but fills bgImage, which getInstance reads from the JSON
        // key "bgImage".
        this.bgImage=bgimage;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public int getDeposit() {
        return deposit;
    }

    public void setDeposit(int deposit) {
        this.deposit = deposit;
    }

    public int getReceiveOrderNum() {
        return ReceiveOrderNum;
    }

    public void setReceiveOrderNum(int ReceiveOrderNum) {
        this.ReceiveOrderNum = ReceiveOrderNum;
    }

    public String getViplimit() {
        return viplimit;
    }

    public void setViplimit(String viplimit) {
        this.viplimit = viplimit;
    }

    public String getNeeddeposit() {
        return needdeposit;
    }

    public void setNeeddeposit(String needdeposit) {
        this.needdeposit = needdeposit;
    }


    public String getSina_id() {
        return sina_id;
    }

    public void setSina_id(String sina_id) {
        this.sina_id = sina_id;
    }

    public String getSina_name() {
        return sina_name;
    }

    public void setSina_name(String sina_name) {
        this.sina_name = sina_name;
    }

    public String getWechat_id() {
        return wechat_id;
    }

    public void setWechat_id(String wechat_id) {
        this.wechat_id = wechat_id;
    }

    public String getWechat_name() {
        return wechat_name;
    }

    public void setWechat_name(String wechat_name) {
        this.wechat_name = wechat_name;
    }

    public int getIsShare() {
        return IsShare;
    }

    public void setIsShare(int IsShare) {
        this.IsShare = IsShare;
    }

    public String getTokeId() {
        return TokeId;
    }

    public void setTokeId(String TokeId) {
        this.TokeId = TokeId;
    }

    public String getTokeStatus() {
        return TokeStatus;
    }

    public void setTokeStatus(String TokeStatus) {
        this.TokeStatus = TokeStatus;
    }

    public String getSafecode() {
        return safecode;
    }

    public void setSafecode(String safecode) {
        this.safecode = safecode;
    }

    /**
     * getisLogin/setisLogin and isLogin/setLogin read and write the same isLogin field, so either
     * pair can be used.
     */
    public boolean getisLogin() {
        return isLogin;
    }

    public void setisLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSafe_answer() {
        return safe_answer;
    }

    public void setSafe_answer(String safe_answer) {
        this.safe_answer = safe_answer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public int getCollCount() {
        return collCount;
    }

    public void setCollCount(int collCount) {
        this.collCount = collCount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getBrithday() {
        return brithday;
    }

    public void setBrithday(String brithday) {
        this.brithday = brithday;
    }

    public int getIs_lock() {
        return is_lock;
    }

    public void setIs_lock(int is_lock) {
        this.is_lock = is_lock;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getRep_ip() {
        return rep_ip;
    }

    public void setRep_ip(String rep_ip) {
        this.rep_ip = rep_ip;
    }

    public String getReg_time() {
        return reg_time;
    }

    public void setReg_time(String reg_time) {
        this.reg_time = reg_time;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getFaceimg() {
        return faceimg;
    }

    public void setFaceimg(String faceimg) {
        this.faceimg = faceimg;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSafe_question() {
        return safe_question;
    }

    public void setSafe_question(String safe_question) {
        this.safe_question = safe_question;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public int getAttCount() {
        return attCount;
    }

    public void setAttCount(int attCount) {
        this.attCount = attCount;
    }

    public int getComCount() {
        return comCount;
    }

    public void setComCount(int comCount) {
        this.comCount = comCount;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getImaccount() {
        return imaccount;
    }

    public void setImaccount(String imaccount) {
        this.imaccount = imaccount;
    }

    public String getCommpany() {
        return commpany;
    }

    public void setCommpany(String commpany) {
        this.commpany = commpany;
    }

    /**
     * Steps run in order: create the cache directory if it is absent, delete any old user.data,
     * then serialize data into a new file. Any IOException, including one while opening the
     * stream, is printed and swallowed. The caller gets no sign of failure, and the old copy may
     * already be gone.
     */
    public static void saveToLocal(UserEntity data) {
        try {
            File file = new File(Common.DIR_CACHE);
            if (!file.exists()) {
                file.mkdirs();
            }
            File sdFile = new File(Common.DIR_CACHE, "user.data");

            if (sdFile.exists()) {
                // The boolean result of delete is ignored; if deletion fails, the FileOutputStream
                // below still truncates and overwrites the file.
                sdFile.delete();
            }
            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(sdFile));
            // The whole object is written, including password and isLogin. Every field is a
            // String, int or boolean, so all of it serializes.
            oos.writeObject(data);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads back the object saveToLocal wrote. Returns null when the file is absent or unreadable,
     * holds another class, or no longer matches this class's field layout. No serialVersionUID is
     * declared, so adding or removing fields changes the computed id, and a previously saved file
     * then loads as null.
     */
    public static UserEntity toRead() {
        UserEntity entity = null;
        File sdFile = new File(Common.DIR_CACHE, "user.data");
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sdFile));
            entity = (UserEntity) ois.readObject();
            ois.close();
        } catch (Exception e) {
            // All exceptions, including ClassCastException and ClassNotFoundException, are only
            // printed; callers must treat null as no saved user.
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Every one of the forty-two keys must be present or JSONException is thrown; eleven of them
     * are read with getInt. Values pass positionally in the constructor's order, so inserting a
     * field means changing both lists at the same spot. The amount value is also parsed as a
     * number in the constructor, which throws a different exception on bad text.
     */
    public static UserEntity getInstance(JSONObject obj) throws JSONException {
        return new UserEntity(obj.getString("summary"), obj.getString("sex"), obj.getString("safe_answer"), obj.getString("password"),
                obj.getString("telphone"), obj.getInt("collCount"), obj.getString("amount"),obj.getInt("id"), obj.getString("nick_name"),
                obj.getString("vip"), obj.getString("brithday"), obj.getInt("is_lock"), obj.getString("qq"), obj.getString("rep_ip"),
                obj.getString("reg_time"), obj.getInt("group_id"), obj.getString("faceimg"), obj.getString("type_id"), obj.getInt("exp"),
                obj.getInt("point"), obj.getString("user_name"), obj.getString("address"), obj.getString("email"), obj.getString("safe_question"),
                obj.getString("type_name"), obj.getInt("attCount"), obj.getInt("comCount"), obj.getString("mobile"), obj.getString("imaccount"),
                obj.getString("safecode"),
                obj.getString("TokeId"),
                obj.getString("TokeStatus"),
                obj.getInt("IsShare"),
                obj.getString("sina_id"),
                obj.getString("sina_name"),
                obj.getString("wechat_id"),
                obj.getString("wechat_name"),
                obj.getInt("deposit"),
                obj.getInt("ReceiveOrderNum"),
                obj.getString("viplimit"),
                obj.getString("needdeposit"),
                obj.getString("bgImage")
                );
    }

}
