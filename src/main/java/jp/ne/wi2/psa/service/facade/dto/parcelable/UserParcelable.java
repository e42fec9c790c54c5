/*
 * Holds the user's registration form input as a Parcelable so it can be passed between Android
 * components. The public constructor sets empty strings, zero flags and a birthday of year 2000,
 * month 1, day 1. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, with each boolean stored as a single byte.
 */
package jp.ne.wi2.psa.service.facade.dto.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class UserParcelable implements Parcelable {
    /** メールアドレス */
    public String email;

    /** パスワード */
    public String password;

    /** 生年月日年 */
    public int birthdayYear;

    /** 生年月日月 */
    public int birthdayMonth;

    /** 生年月日日 */
    public int birthdayDay;

    /** 生年月日 */
    public String birthdayText;

    /** 生年月日(サーバ送信用) */
    public String birthdayData;

    /** 性別 */
    public String gender;

    /** 広告 */
    public int advertisement;

    /** 解析 */
    public int analysis;

    /** E-mail配信希望 */
    public int emailPermission;

    /** パスワード使用有無 */
    public boolean isUsePassword;

    /** メールアドレス変更有無*/
    public boolean isMailAddressChanged = false;

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field in
     * one of them without the other shifts every later value.
     */
    protected UserParcelable(Parcel in) {
        email = in.readString();
        password = in.readString();
        birthdayYear = in.readInt();
        birthdayMonth = in.readInt();
        birthdayDay = in.readInt();
        birthdayData = in.readString();
        birthdayText = in.readString();
        gender = in.readString();
        advertisement = in.readInt();
        analysis = in.readInt();
        emailPermission = in.readInt();
        // A written byte is 1 for true and 0 for false, and any nonzero byte reads back as true.
        isUsePassword = in.readByte() != 0;
        isMailAddressChanged = in.readByte() != 0;
    }

    /**
     * コンストラクタ
     */
    public UserParcelable() {
        // メールアドレス
        email = "";
        // パスワード
        password = "";
        // 生年月日年
        birthdayYear = 2000;
        // 生年月日月
        birthdayMonth = 1;
        // 生年月日日
        birthdayDay = 1;
        // 生年月日
        birthdayText = "";
        birthdayData = "";
        // 性別
        gender = "";
        // 広告
        advertisement = 0;
        // 解析
        analysis = 0;
        // E-mail配信希望
        emailPermission = 0;
        // パスワード使用
        isUsePassword = false;
        // メールアドレス変更
        isMailAddressChanged = false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(password);
        dest.writeInt(birthdayYear);
        dest.writeInt(birthdayMonth);
        dest.writeInt(birthdayDay);
        // birthdayData is written before birthdayText, the reverse of their declaration order. The
        // Parcel constructor reads them in that same reversed order.
        dest.writeString(birthdayData);
        dest.writeString(birthdayText);
        dest.writeString(gender);
        dest.writeInt(advertisement);
        dest.writeInt(analysis);
        dest.writeInt(emailPermission);
        dest.writeByte((byte) (isUsePassword ? 1 : 0));
        dest.writeByte((byte) (isMailAddressChanged ? 1 : 0));
    }

    /**
     * The Android framework uses this to rebuild instances and arrays from a Parcel, so the field
     * must stay public, static and named CREATOR.
     */
    public static final Creator<UserParcelable> CREATOR = new Creator<UserParcelable>() {
        @Override
        public UserParcelable createFromParcel(Parcel in) {
            return new UserParcelable(in);
        }

        @Override
        public UserParcelable[] newArray(int size) {
            return new UserParcelable[size];
        }
    };
}
