// Stand-in for the province/city/district cascade demo's base activity: reads the provinces,
// their cities, the cities' districts and the districts' zip codes from the app's asset
// province_data.xml, for the wheels of a subclass.
package com.mrwujay.cascade.activity;

import android.app.Activity;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {

    /** All the provinces. */
    protected String[] mProvinceDatas;
    /** province -> its cities */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    /** city -> its districts */
    protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    /** district -> its zip code */
    protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

    protected String mCurrentProviceName;
    protected String mCurrentCityName;
    protected String mCurrentDistrictName = "";
    protected String mCurrentZipCode = "";

    /**
     * Reads assets/province_data.xml:
     * province (name) > city (name) > district (name, zipcode). The first province, its first
     * city and that city's first district become the current ones.
     */
    protected void initProvinceDatas() {
        List<String> provinces = new ArrayList<String>();
        List<String> cities = new ArrayList<String>();
        List<String> districts = new ArrayList<String>();
        String province = null;
        String city = null;
        try {
            InputStream in = getAssets().open("province_data.xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        String name = parser.getAttributeValue(null, "name");
                        if ("province".equals(parser.getName())) {
                            province = name;
                            cities.clear();
                        } else if ("city".equals(parser.getName())) {
                            city = name;
                            districts.clear();
                        } else if ("district".equals(parser.getName())) {
                            districts.add(name);
                            mZipcodeDatasMap.put(name, parser.getAttributeValue(null, "zipcode"));
                        }
                    } else if (type == XmlPullParser.END_TAG) {
                        if ("city".equals(parser.getName())) {
                            cities.add(city);
                            mDistrictDatasMap.put(city, districts.toArray(new String[districts.size()]));
                        } else if ("province".equals(parser.getName())) {
                            provinces.add(province);
                            mCitisDatasMap.put(province, cities.toArray(new String[cities.size()]));
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProvinceDatas = provinces.toArray(new String[provinces.size()]);
        if (mProvinceDatas.length > 0) {
            mCurrentProviceName = mProvinceDatas[0];
            mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
        }
    }
}
