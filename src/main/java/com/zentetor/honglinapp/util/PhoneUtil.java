/*
 * Reads the device's phone-number rows from the contacts provider and groups them by their
 * phonebook index label, and separately turns byte arrays into upper-case hex text. getPhone sorts
 * its query by that label, so rows that share a label arrive together and each run becomes one
 * list in an insertion-ordered map.
 */
package com.zentetor.honglinapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zentetor.honglinapp.device.deviceModel.PhoneModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 作用：读取手机通讯录工具类
 */

public class PhoneUtil {
    private Context mContext;
    //联系人提供者的uri
    private Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    //联系人显示名称
    private static final String NAME = "display_name";
    //电话号码
    private static final String NUM = "data1";
    /**
     * Incremented once per phone row and never reset, so a second getPhone call on the same object
     * adds to the count of the first.
     */
    public int phoneCount = 0;

    public PhoneUtil(Context context) {
        this.mContext = context;
    }

    public Map getPhone() {
        Map hashMap = new LinkedHashMap();
        List<PhoneModel> nameList = new ArrayList<>();
        //类似PackageManager，activity的实用工具类，取得ContentResolver类
        ContentResolver resolver = mContext.getContentResolver();
        String[] phoneProjection = {
                NUM,
                NAME,
                "phonebook_label"
        };
        //获取手机联系人
        Cursor cursor = resolver.query(
                phoneUri, //联系人Uri
                phoneProjection, //查询的列
                null, //where子句
                null, //where子句的参数值
                phoneProjection[2]);//排序

        String oldLabel = "";
        while (cursor.moveToNext()) {
            //获取联系人的名字
            String name = cursor.getString(cursor.getColumnIndex(NAME));
            //获取联系人的电话号码
            String num = cursor.getString(cursor.getColumnIndex(NUM));
            PhoneModel myPhone = new PhoneModel(name, num);
            // Index 2 is phonebook_label because of its place in phoneProjection.
            String label = cursor.getString(2);
            // A change of label closes the previous run: a copy of nameList is stored under the
            // old label before the list is cleared for reuse. For example, labels A, A, B give a
            // map entry for A with two models, while B's model waits in nameList.
            if (!label.equals(oldLabel)) {
                // The size check skips storing an empty run for the first row, whose label differs
                // from the initial oldLabel.
                if (nameList.size() != 0) {
                    hashMap.put(oldLabel, new ArrayList<PhoneModel>(nameList));
                    nameList.clear();
                    nameList.add(myPhone);
                } else {
                    nameList.add(myPhone);
                }
            } else {
                nameList.add(myPhone);
            }
            phoneCount++;
            oldLabel = label;
        }
        cursor.close();
        // The last run is stored here without a copy; if the cursor had no rows, the map gets one
        // entry under the initial oldLabel with an empty list.
        hashMap.put(oldLabel, nameList);

        return hashMap;
    }


    private static final String HEX = "0123456789ABCDEF";

    /**
     * Writes two upper-case hex digits per byte, high digit first, and returns the empty string
     * for null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuffer ret = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; ++i) {
                appendHex(ret, bytes[i]);
            }
            return ret.toString();
        }
    }

    public static void appendHex(StringBuffer sb, byte b) {
        // >> binds tighter than &, so the sign-extended shift is masked down to the high nibble:
        // byte 0xAB is -85, -85 >> 4 is -6, and -6 & 15 is 10, giving 'A'; -85 & 15 is 11, giving
        // 'B'.
        sb.append(HEX.charAt(b >> 4 & 15)).append(HEX.charAt(b & 15));
    }
}
