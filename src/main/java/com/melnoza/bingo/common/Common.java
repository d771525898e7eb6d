package com.melnoza.bingo.common;

import android.os.Environment;

import com.melnoza.bingo.entity.CaseEntity;
import com.melnoza.bingo.entity.CollectionEntity;
import com.melnoza.bingo.entity.DiscoverEntity;
import com.melnoza.bingo.entity.FindCameristEntity;
import com.melnoza.bingo.entity.FindServiceEntity;
import com.melnoza.bingo.entity.Image;
import com.melnoza.bingo.entity.MyBaskShowEntity;
import com.melnoza.bingo.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide settings and the state that screens hand to each other.
 */
public class Common {

    /** The backend; every API path and image path is appended to it, so it ends with "/". */
    public static String HOST = System.getProperty("bingo.host", "http://127.0.0.1:8080/");

    /** The app's version, sent to the update check. */
    public static String versionCode = "1";

    // Keys of the outside services (placeholders, not real keys)
    public static final String BDPUSH_APP_KEY = "bingo-push-key";
    public static final String SMSAPP_ID = "bingo-sms-id";
    public static final String SMSAPP_SECRET = "bingo-sms-secret";
    public static final String WXPAY_APP_ID = "bingo-wx-appid";
    public static final String WXPAY_MCH_ID = "bingo-wx-mchid";
    public static final String WXPAY_API_KEY = "bingo-wx-apikey";
    public static final String ZFB_PARTNER = "bingo-alipay-partner";
    public static final String ZFB_SELLER = "bingo-alipay-seller";
    /** PKCS#8 private key in Base64; a placeholder, so ZFBPAYUtil.sign gives an empty signature. */
    public static final String ZFB_RSA_PRIVATE = "";
    /** Path under HOST that the payment service notifies. */
    public static final String ZFB_NOTIFY_PATH = "API/Pay/AlipayNotify";

    /** Push channel id, set when the push service binds. */
    public static String CHANNEL_ID = "";

    // Local folders
    public static final String DIR_ROOT = Environment.getExternalStorageDirectory() + "/bingo";
    public static final String DIR_AUDIO = DIR_ROOT + "/audio";
    public static final String DIR_CACHE = DIR_ROOT + "/cache";
    public static final String DIR_IMAGES = DIR_ROOT + "/images";
    public static final String DIR_VIDEOS = DIR_ROOT + "/videos";

    // Settings read from the server (API/Common/...)
    public static String CustomerPhone;
    public static String VersionMsg;
    public static String FileAddress;
    public static String PageAddress;
    /** null until the share text has been fetched. */
    public static String ShareContent;

    /** The logged-in user; null for a guest. */
    public static UserEntity currUser;

    // Entities handed from a list to its detail screen
    public static CaseEntity caseEntity;
    public static CollectionEntity collectionEntity;
    public static DiscoverEntity discoverEntity;
    public static FindCameristEntity findCameristEntity;
    public static FindServiceEntity findServiceEntity;
    public static MyBaskShowEntity myBaskShowEntity;
    public static Image photoImages;

    // The image viewer: its urls, start page and modes
    public static List<String> imageToSeeList = new ArrayList<String>();
    public static int selectIndex;
    public static boolean imageToSeeIshow;
    public static boolean imageToSeeIshowDetele;
    public static boolean imageToSeeIshowComm;
    public static boolean imageToSeeIshowFace;
    /** The cover image of the picture being edited. */
    public static int index;

    /** 1: the square reloads, 2: the home page reloads. */
    public static int isAttrModify;
    public static int isModify;
    public static int msgsetup;
    /** The tab MainActivity opens. */
    public static int pageIndex;
    /** Logged in to the chat server. */
    public static boolean isRun;
    public static boolean isDelDiscover;
    public static boolean isShowHeZuo;
}
