/*
 * Models a user account profile parsed from server JSON and passed between Android components as a
 * Parcelable. fromJSONObject copies each field only when JsonUtil.hasValidKey accepts its key, so
 * missing keys leave nulls, false and 0. Most string getters turn null into an empty string, and
 * getGender gives a localized unspecified text, so callers skip null checks. getActivityLevel and
 * getDateOfBirth return the stored value unchanged. getImageUrl joins the id with the token held
 * by AppContext.
 */
package com.caldato.baseapp.http.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldato.baseapp.App;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {
    private String id;
    private boolean activated;
    private boolean emailConfirmed;
    private String email;
    private String facebookId;
    private String googleId;
    private String firstName;
    private String lastName;
    private String userName;
    /**
     * version, weightKg and heightCm stay 0 when their keys are absent.
     */
    private int version;
    private String gender;
    private String activityLevel;
    private String dateOfBirth;
    /**
     * Whole kilograms and centimetres; getInt truncates a fractional JSON number, so 70.9 is
     * stored as 70.
     */
    private int weightKg;
    private int heightCm;

    //region Getters

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    public boolean isActivated() {
        return activated;
    }

    protected void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    protected void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public String getEmail() {
        // Never returns null: a missing email gives an empty string.
        return email == null ? "" : email;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookId() {
        return facebookId == null ? "" : facebookId;
    }

    protected void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public boolean hasLinkedFacebookAccount() {
        // Linked means a non-empty id, so both null and an empty string count as not linked.
        return getFacebookId().length() > 0;
    }

    public String getGoogleId() {
        return googleId == null ? "" : googleId;
    }

    protected void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public boolean hasLinkedGoogleAccount() {
        return getGoogleId().length() > 0;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    protected void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    protected void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    public int getVersion() {
        return version;
    }

    protected void setVersion(int version) {
        this.version = version;
    }

    public String getGender() {
        // A missing gender reads as the localized unspecified text, but the field itself stays
        // null and is parceled as null.
        return gender == null ? App.getInstance().getResources().getString(R.string.gender_unspecified) : gender;
    }

    protected void setGender(String gender) {
        this.gender = gender;
    }

    public String getFullName() {
        // Trimming drops the separator when a part is empty: first name "Ana" with no last name
        // gives "Ana", and with both missing the result is "".
        return (this.getFirstName() + " " + this.getLastName()).trim();
    }

    public String getImageUrl(ProfileImageSize imageSize) {
    	// Adds the size's lowercase text, e.g. SMALL gives type=small. The token is read from
    	// AppContext on each call, so the URL follows whatever token is current.
    	return "https://www.recipes-host.example/api/img?id=" + this.getId() + "&type=" + imageSize.toString()
                + "&token=" + AppContext.getInstance().getToken();
    }

    public String getActivityLevel() {
        return activityLevel;
    }

    /**
     * The setters for activity level, birth date, weight and height are public, while all the
     * other setters in this class are protected.
     */
    public void setActivityLevel(String activityLevel) {
        this.activityLevel = activityLevel;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public int getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(int weightKg) {
        this.weightKg = weightKg;
    }

    public int getHeightCm() {
        return heightCm;
    }

    public void setHeightCm(int heightCm) {
        this.heightCm = heightCm;
    }

    //endregion

    private Profile() {

    }

    public static Profile fromJSONObject(JSONObject object) {
        try {
            Profile profile = new Profile();

            if (JsonUtil.hasValidKey(object, KEY_ID)) {
                profile.setId(object.getString(KEY_ID));
            }

            if (JsonUtil.hasValidKey(object, KEY_ACTIVATED)) {
                // getBoolean accepts only booleans or the strings true and false. Any other value
                // throws, and the catch then returns null for the whole profile.
                profile.setActivated(object.getBoolean(KEY_ACTIVATED));
            }

            if (JsonUtil.hasValidKey(object, KEY_CONFIRMED_EMAIL)) {
                profile.setEmailConfirmed(object.getBoolean(KEY_CONFIRMED_EMAIL));
            }

            if (JsonUtil.hasValidKey(object, KEY_EMAIL)) {
                profile.setEmail(object.getString(KEY_EMAIL));
            }

            if (JsonUtil.hasValidKey(object, KEY_FACEBOOK_ID)) {
                profile.setFacebookId(object.getString(KEY_FACEBOOK_ID));
            }

            if (JsonUtil.hasValidKey(object, KEY_GOOGLE_ID)) {
                profile.setGoogleId(object.getString(KEY_GOOGLE_ID));
            }

            if (JsonUtil.hasValidKey(object, KEY_FIRST_NAME)) {
                profile.setFirstName(object.getString(KEY_FIRST_NAME));
            }

            if (JsonUtil.hasValidKey(object, KEY_LAST_NAME)) {
                profile.setLastName(object.getString(KEY_LAST_NAME));
            }

            if (JsonUtil.hasValidKey(object, KEY_USER_NAME)) {
                profile.setUserName(object.getString(KEY_USER_NAME));
            }

            if (JsonUtil.hasValidKey(object, KEY_VERSION)) {
                profile.setVersion(object.getInt(KEY_VERSION));
            }

            if (JsonUtil.hasValidKey(object, KEY_GENDER)) {
                profile.setGender(object.getString(KEY_GENDER));
            }

            if (JsonUtil.hasValidKey(object, KEY_ACTIVITY_LEVEL)) {
                profile.setActivityLevel(object.getString(KEY_ACTIVITY_LEVEL));
            }

            if (JsonUtil.hasValidKey(object, KEY_DATE_OF_BIRTH)) {
                profile.setDateOfBirth(object.getString(KEY_DATE_OF_BIRTH));
            }

            if (JsonUtil.hasValidKey(object, KEY_WEIGHT)) {
                profile.setWeightKg(object.getInt(KEY_WEIGHT));
            }

            if (JsonUtil.hasValidKey(object, KEY_HEIGHT)) {
                profile.setHeightCm(object.getInt(KEY_HEIGHT));
            }

            return profile;
        } catch (JSONException e) {
            // A JSONException from any field discards everything read so far.
            e.printStackTrace();
            return null;
        }
    }

    //region Parcelable

    private Profile(Parcel parcel) {
        id = parcel.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false.
        activated = parcel.readByte() == 1;
        emailConfirmed = parcel.readByte() == 1;
        email = parcel.readString();
        facebookId = parcel.readString();
        googleId = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        userName = parcel.readString();
        version = parcel.readInt();
        gender = parcel.readString();
        activityLevel = parcel.readString();
        dateOfBirth = parcel.readString();
        weightKg = parcel.readInt();
        heightCm = parcel.readInt();
    }

    /**
     * Lets Android rebuild a Profile, or an array of them, from a Parcel.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {

        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor exactly: 15 values with strings, bytes and ints
        // interleaved. Changing the order on one side only corrupts every later field.
        dest.writeString(id);
        dest.writeByte((byte) (activated ? 1 : 0));
        dest.writeByte((byte) (emailConfirmed ? 1 : 0));
        dest.writeString(email);
        dest.writeString(facebookId);
        dest.writeString(googleId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeInt(version);
        dest.writeString(gender);
        dest.writeString(activityLevel);
        dest.writeString(dateOfBirth);
        dest.writeInt(weightKg);
        dest.writeInt(heightCm);
    }

    //endregion Parcelable

    public enum ProfileImageSize {
        /**
         * The text is what getImageUrl puts into the type parameter.
         */
        SMALL("small"),
        BIG("big");

        private final String text;

        private ProfileImageSize(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    //region Constants

    //Json keys
    private final static String KEY_ID = "id";
    private final static String KEY_ACTIVATED = "activated";
    private final static String KEY_CONFIRMED_EMAIL = "confirmedEmail";
    private final static String KEY_EMAIL = "email";
    private final static String KEY_FACEBOOK_ID = "facebookId";
    private final static String KEY_GOOGLE_ID = "googleId";
    private final static String KEY_FIRST_NAME = "firstName";
    private final static String KEY_LAST_NAME = "lastName";
    private final static String KEY_USER_NAME = "userName";
    private final static String KEY_VERSION = "version";
    private final static String KEY_GENDER = "gender";
    private final static String KEY_ACTIVITY_LEVEL = "activityLevel";
    private final static String KEY_DATE_OF_BIRTH = "dateOfBirth";
    private final static String KEY_WEIGHT = "weightKg";
    private final static String KEY_HEIGHT = "heightCm";

    //endregion

}
