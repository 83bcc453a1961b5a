/*
 * Describes one payment option and turns its numeric type into UI resources. getIconRes and
 * getTitle map the type to resource names looked up through ResourceUtils, while getFragmentClass
 * and isSupported read a static type-to-fragment map. The Parcelable methods let a channel travel
 * in a Parcel together with its nested primary and secondary channels. The type field drives every
 * lookup, so a type with no matching case gets 0, an empty title or a null fragment class. The map
 * is static, so all instances and the static isSupported check share it.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.ResourceUtils;

/**
 * Instances are plain mutable holders: every field is public, and the parcel creator fills them
 * after calling the no-argument constructor.
 */
public class PayChannel implements Parcelable{

    /**
     * Small ids 1 to 4 sit beside seven-digit ids, where related constants share their leading
     * digits; for example, the three MYCARD variants are 1004001, 1004002 and 1004003.
     */
    public static final int CHANNEL_12CALL = 1;
    public static final int CHANNEL_TM = 2;
    public static final int CHANNEL_MOL = 3;
    public static final int CHANNEL_ZEST = 4;
    public static final int CHANNEL_MYCARD = 1004001;
    public static final int CHANNEL_MYCARD_MEMBER = 1004002;
    public static final int CHANNEL_MYCARD_BILLING = 1004003;
    public static final int CHANNEL_MOL_GLOBAL = 1005002;
    public static final int CHANNEL_MOL_WALLET = 1005001;
    public static final int CHANNEL_PAYPAL = 1002000;
    public static final int CHANNEL_GP = 1003000;
    public static final int CHANNEL_RIXTY = 1005003;
    public static final int CHANNEL_NGAN = 1005005;
    public static final int CHANNEL_EASY2PAY_TH = 1006000;
    public static final int CHANNEL_EASY2PAY_MY = 1007000;
    public static final int CHANNEL_INDOMOG_VOUCHER = 1008001;
    public static final int CHANNEL_INDOMOG_ACCOUNT = 1008002;
    public static final int CHANNEL_YANDEX = 1009001;
    /**
     * These two and the 1024 series have no case in getIconRes or getTitle, so they get 0 and an
     * empty string.
     */
    public static final int CHANNEL_1009002 = 1009002;
    public static final int CHANNEL_1009003 = 1009003;
    public static final int CHANNEL_VNP = 1010001;
    public static final int CHANNEL_VMS = 1010002;
    public static final int CHANNEL_FPT = 1010003;
    public static final int CHANNEL_VTT = 1010004;
    public static final int CHANNEL_MGC = 1010005;
    public static final int CHANNEL_ONC = 1010006;
    public static final int CHANNEL_BOA = 1018000;
    public static final int CHANNEL_GLOBE = 1019000;
    public static final int CHANNEL_CODA = 1020000;
    public static final int CHANNEL_CHERRY = 1021000;
    public static final int CHANNEL_UPAY = 1022000;
    public static final int CHANNEL_1024001 = 1024001;
    public static final int CHANNEL_1024002 = 1024002;
    public static final int CHANNEL_1024003 = 1024003;
    public static final int CHANNEL_1024004 = 1024004;
    public static final int CHANNEL_1024005 = 1024005;
    public static final int CHANNEL_1024006 = 1024006;

    public String hint;
    public String tag;
    /**
     * Compared against the constants above; it alone selects the icon, the title and the fragment
     * class.
     */
    public int type;

    public String code;

    public String iconUrl;
    public String label;
    /**
     * Nested channels that the parcel methods write and read recursively; either may be null.
     */
    public PayChannel primary;
    public PayChannel secondary;

    /**
     * Static and keyed by channel type. For every type except CHANNEL_GP, isSupported treats the
     * presence of a key as support.
     */
    private static SparseArray<Class<? extends Fragment>> FRAGMENT_MAP = new SparseArray<Class<? extends Fragment>>();

    /**
     * Returns null when no fragment class is stored for this type, because SparseArray.get is
     * called without a default.
     */
    public Class<? extends Fragment> getFragmentClass(){
        return FRAGMENT_MAP.get(type);
    }

    /**
     * Resolves an icon by resource name through ResourceUtils.getViewId; for example, type 1020000
     * (CHANNEL_CODA) looks up item_coda. Types without a case, such as CHANNEL_MYCARD_MEMBER or
     * CHANNEL_MOL_WALLET, fall through to 0.
     */
    public int getIconRes(Context context){
        switch (type) {

            case CHANNEL_12CALL:
                return ResourceUtils.getViewId(context, "item_12call");
            case CHANNEL_TM:
                return ResourceUtils.getViewId(context, "item_tm");
            case CHANNEL_MOL:
                return ResourceUtils.getViewId(context, "item_mol");
            case CHANNEL_ZEST:
                return ResourceUtils.getViewId(context, "item_zest");
            case CHANNEL_CODA:
                return ResourceUtils.getViewId(context,"item_coda");
            case CHANNEL_MYCARD:
                return ResourceUtils.getViewId(context, "item_mycard");
            case CHANNEL_GP:
                return ResourceUtils.getViewId(context, "item_gp");
            case CHANNEL_PAYPAL:
                return ResourceUtils.getViewId(context, "item_paypal");
            case CHANNEL_MOL_GLOBAL:
                return ResourceUtils.getViewId(context, "item_mol_global");
            case CHANNEL_NGAN:
                return ResourceUtils.getViewId(context, "item_ngan");
            case CHANNEL_RIXTY:
                return ResourceUtils.getViewId(context, "item_rixty");

            case CHANNEL_YANDEX:
                return ResourceUtils.getViewId(context, "item_yandex");

            case CHANNEL_EASY2PAY_MY:
                return ResourceUtils.getViewId(context, "item_ep_my");
            case CHANNEL_EASY2PAY_TH:
                return ResourceUtils.getViewId(context, "item_ep_th");

            case CHANNEL_INDOMOG_VOUCHER:
                return ResourceUtils.getViewId(context, "item_indomog");

            case CHANNEL_VNP:
                return ResourceUtils.getViewId(context, "item_vnp");
            case CHANNEL_VMS:
                return ResourceUtils.getViewId(context, "item_vms");
            case CHANNEL_FPT:
                return ResourceUtils.getViewId(context, "item_fpt");
            case CHANNEL_VTT:
                return ResourceUtils.getViewId(context, "item_vtt");
            case CHANNEL_MGC:
                return ResourceUtils.getViewId(context, "item_mgc");
            case CHANNEL_ONC:
                return ResourceUtils.getViewId(context, "item_onc");
            case CHANNEL_UPAY:
              return ResourceUtils.getViewId(context, "item_upay");
            case CHANNEL_BOA:
                return ResourceUtils.getViewId(context, "item_boa");
            case CHANNEL_GLOBE:
                return ResourceUtils.getViewId(context, "item_globe");
            case CHANNEL_CHERRY:
                return ResourceUtils.getViewId(context, "item_cherry");

        }
        // 0 is the result for every type that has no icon name above.
        return 0;
    }
    /**
     * Looks up a string resource by name. Several types share one name: both EASY2PAY ids give
     * title_easy2pay, CHANNEL_GLOBE and CHANNEL_CODA give title_coda, and CHANNEL_MOL_GLOBAL
     * reuses title_mol.
     */
    public String getTitle(Context context){
        switch (type){
            case CHANNEL_12CALL:
                return ResourceUtils.getString(context,"title_12call");
            case CHANNEL_TM:
                return ResourceUtils.getString(context,"title_tm");
            case CHANNEL_MOL:
                return ResourceUtils.getString(context,"title_mol");
            case CHANNEL_ZEST:
                return ResourceUtils.getString(context,"title_zest");
            case CHANNEL_MYCARD:
                return ResourceUtils.getString(context, "title_mycard");
            case CHANNEL_MYCARD_MEMBER:
                return ResourceUtils.getString(context, "title_mycard_member");
            case CHANNEL_MYCARD_BILLING:
                return ResourceUtils.getString(context, "title_mycard_billing");
            case CHANNEL_GP:
                return ResourceUtils.getString(context, "title_gp");
            case CHANNEL_PAYPAL:
                return ResourceUtils.getString(context, "item_paypal");
            case CHANNEL_MOL_GLOBAL:
                return ResourceUtils.getString(context, "title_mol");
            case CHANNEL_MOL_WALLET:
                return ResourceUtils.getString(context, "title_mol_wallet");

            case CHANNEL_NGAN:
                return ResourceUtils.getString(context, "title_ngan");
            case CHANNEL_RIXTY:
                return ResourceUtils.getString(context, "title_rixty");

            case CHANNEL_EASY2PAY_TH:
            case CHANNEL_EASY2PAY_MY:
                return ResourceUtils.getString(context, "title_easy2pay");

            case CHANNEL_YANDEX:
                return ResourceUtils.getString(context, "title_yandex");

            case CHANNEL_INDOMOG_VOUCHER:
                return ResourceUtils.getString(context, "title_indomog_voucher");
            case CHANNEL_INDOMOG_ACCOUNT:
                return ResourceUtils.getString(context, "title_indomog_account");
            case CHANNEL_VNP:
                return ResourceUtils.getString(context, "title_vnpt_vnp");
            case CHANNEL_VMS:
                return ResourceUtils.getString(context, "title_vnpt_vms");
            case CHANNEL_FPT:
                return ResourceUtils.getString(context, "title_vnpt_fpt");
            case CHANNEL_VTT:
                return ResourceUtils.getString(context, "title_vnpt_vtt");
            case CHANNEL_MGC:
                return ResourceUtils.getString(context, "title_vnpt_mgc");
            case CHANNEL_ONC:
                return ResourceUtils.getString(context, "title_vnpt_onc");
            case CHANNEL_UPAY:
                return ResourceUtils.getString(context, "title_12call");
            case CHANNEL_BOA:
                return ResourceUtils.getString(context, "title_boa");
            case CHANNEL_GLOBE:
            case CHANNEL_CODA:
                return ResourceUtils.getString(context, "title_coda");
            case CHANNEL_CHERRY:
                return ResourceUtils.getString(context, "title_cherry");
        }
        // Returns an empty string, not null, for types without a case, such as the 1024 series.
        return "";
    }

    /**
     * Static, so it can be called before any PayChannel exists. Google Play support depends only
     * on device availability, whether or not a fragment is registered. Every other type is
     * supported only when FRAGMENT_MAP holds its key; for example, CHANNEL_PAYPAL needs key
     * 1002000.
     */
    public static boolean isSupported(Context context, int channelType){
        if (channelType == CHANNEL_GP){
            return DeviceInfo.isGooglePlayAvailable(context);
        }
        return FRAGMENT_MAP.indexOfKey(channelType) >= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(code);
        dest.writeString(iconUrl);
        dest.writeString(hint);
        dest.writeString(label);
        dest.writeString(tag);
        // writeParcelable recurses into the nested channel and also records a null, so a chain of
        // channels ends wherever primary or secondary is null.
        dest.writeParcelable(primary, 0);
        dest.writeParcelable(secondary, 0);
    }

    /**
     * Parcelable requires exactly this name so the framework can rebuild channels.
     */
    public static final Parcelable.Creator<PayChannel> CREATOR
            = new Parcelable.Creator<PayChannel>() {
        @Override
        public PayChannel createFromParcel(Parcel in) {
            PayChannel result = new PayChannel();
            result.type = in.readInt();
            result.code = in.readString();
            result.iconUrl = in.readString();
            result.hint = in.readString();
            result.label = in.readString();
            result.tag = in.readString();
            // getClass() here is the anonymous creator class, which is loaded with PayChannel, so
            // its class loader can resolve the nested PayChannel.
            result.primary = in.readParcelable(getClass().getClassLoader());
            result.secondary = in.readParcelable(getClass().getClassLoader());
            return result;
        }

        @Override
        public PayChannel[] newArray(int size) {
            return new PayChannel[size];
        }
    };
}
