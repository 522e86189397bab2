/*
 * Keeps per-device account state in one private SharedPreferences file: the login flag, user id
 * and profile name, the premium plan window with a cached premium flag, a count of played songs,
 * and a date that throttles the get-premium prompt. Each getter opens the file and reads one key,
 * falling back to an empty string, 0 or false. Each setter opens an editor and saves with apply().
 * setPremiumUser stores the plan dates and then recomputes isUserPremium from the end date, so
 * that flag reflects the plan as of the last setPremiumUser or checkForExpiredPremium call.
 */
package selromex.com.selromex.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Wraps the "SelromexSharedPreferences" file through the Facebook SDK's application context, so
 * that SDK must be initialised before any method here runs. The playlist tasks read the same file
 * and keys directly.
 */
public class User {
    public User(){

    }

    /**
     * Returns true when no prompt date is stored, or when the stored date parses and the current
     * time is after it. A date still in the future, or one that fails to parse, gives false. Right
     * after setGetPremiumAlertExpiryDate runs, this gives false for about a day.
     */
    public Boolean isGetPremiumAlertShow() {

        // Must match the pattern setGetPremiumAlertExpiryDate writes, or every parse fails and the
        // method falls through to false.
        String format = "yyyy-MM-dd hh:mm:ss";
        DateFormat df = new SimpleDateFormat(format);
        Calendar cal=Calendar.getInstance();

        String getGetPremiumAlertExpiryDate = getGetPremiumAlertExpiryDate();

        if(getGetPremiumAlertExpiryDate.isEmpty()){
            return true;
        }

        try {
            Date date=df.parse(getGetPremiumAlertExpiryDate);
            Date current=new Date();
            if(current.after(date)) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores now plus one calendar day as the next time the get-premium prompt may reappear, so
     * calling it right after showing the prompt hides the prompt for a day. On any exception the
     * trace is printed and nothing is written.
     */
    public void setGetPremiumAlertExpiryDate(){
        String format = "yyyy-MM-dd hh:mm:ss";

        DateFormat df = new SimpleDateFormat(format);
        Calendar cal=Calendar.getInstance();
        try {
            // Formatting now and parsing it back drops the milliseconds, so cal starts from whole
            // seconds: 10:15:30.456 becomes 10:15:30 before the day is added.
            cal.setTime(df.parse(df.format(new Date())));
            cal.add(Calendar.DATE, 1);
            String newDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(cal.getTime());

            Context context = FacebookSdk.getApplicationContext();
            SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("getPremiumAlertExpiryDate", newDate+"");
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getGetPremiumAlertExpiryDate(){
        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("getPremiumAlertExpiryDate","");
    }

    /**
     * True only for a user who is not logged in and has played at least five songs. A count of 4
     * gives false and 5 or more gives true; any count gives false once isUserLoggedIn is true.
     */
    public boolean isUserPassSongTrial(){
        int lStatus = getNumberOfListenedSongs();

        if(!isUserLoggedIn() && lStatus >= 5){
            return true;
        }

        return false;
    }

    public int getNumberOfListenedSongs(){
        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getInt("number_of_listened_songs",0);
    }

    /**
     * Reads the stored count, adds one and writes it back. With no stored value the count starts
     * from 0, so the first call stores 1.
     */
    public void setNumberOfListenedSongs(){
        int lStatus = getNumberOfListenedSongs();
        lStatus++;

        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("number_of_listened_songs", lStatus);
        editor.apply();
    }

    public String getPlanPeriodStart(){

        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("plan_period_start","");

    }

    public String getPlanPeriodEnd(){

        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("plan_period_end","");

    }

    public void setPremiumUser(String plan_period_start, String plan_period_end){

        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("plan_period_start", plan_period_start);
        editor.putString("plan_period_end", plan_period_end);
        editor.apply();
        // apply() updates the in-memory SharedPreferences at once, so getPlanPeriodEnd inside this
        // call already sees the plan_period_end just written.
        this.checkForExpiredPremium();
    }

    /**
     * Stores isUserPremium as true only when plan_period_end parses in the same date pattern and
     * lies after the current time; otherwise it stores false. Calling it again after the end has
     * passed turns premium off.
     */
    public void checkForExpiredPremium(){

        boolean premium = false;
        String exp_date = this.getPlanPeriodEnd();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        Date strDate = null;
        try {

            // An empty or malformed end date throws ParseException here, which leaves premium
            // false, as happens after logout clears plan_period_end.
            strDate = sdf.parse(exp_date);
            Date currentDate = new Date();

            if (currentDate.before(strDate)) {
                premium = true;

            } else {
                premium = false;

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isUserPremium", premium);
        editor.apply();
    }

    public boolean isUserPremium(){

        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getBoolean("isUserPremium",false);

    }

    public void login(String userId, Boolean isUserLoggedin, String userProfileName){
        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isUserLoggedin", isUserLoggedin);
        editor.putString("userId", userId);
        editor.putString("userProfileName", userProfileName);
        editor.apply();
    }

    /**
     * Clears the login flag, profile name, plan window and premium flag, but leaves userId,
     * uniqueID, the played-song count and the prompt date in place.
     */
    public void logout(){
        Context context = FacebookSdk.getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isUserLoggedin", false);
        editor.putString("userProfileName", "");
        editor.putString("plan_period_start", "");
        editor.putString("plan_period_end", "");
        editor.putBoolean("isUserPremium", false);
        editor.apply();
    }

    public boolean isUserLoggedIn(){

        SharedPreferences pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getBoolean("isUserLoggedin",false);
    }

    public String getUserId(){
        SharedPreferences pref;

        Context context = FacebookSdk.getApplicationContext();

        pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("userId","");
    }

    public String getUserProfileName(){
        SharedPreferences pref;

        Context context = FacebookSdk.getApplicationContext();

        pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("userProfileName","");

    }

    /**
     * Each call returns a fresh random UUID, and nothing is stored.
     */
    public String getUserToken(){
        UUID uuid = UUID.randomUUID();

        return uuid.toString();
    }

    /**
     * Only when no userId is stored, builds one "android-"-prefixed random UUID and writes it to
     * both uniqueID and userId. Once login or an earlier call has set userId, it does nothing.
     */
    public void generateUUID(){
        if(getUserId().isEmpty()){

            String randomUUIDString = "android-"+UUID.randomUUID().toString();

            Context context = FacebookSdk.getApplicationContext();
            SharedPreferences sharedpreferences = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("uniqueID", randomUUIDString);
            editor.putString("userId", randomUUIDString);
            editor.apply();


        }
    }

    /**
     * Returns the id saved by generateUUID, or an empty string if none was stored; login and
     * logout do not touch this key.
     */
    public String getUniqueId(){
        SharedPreferences pref;

        Context context = FacebookSdk.getApplicationContext();

        pref = context.getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        pref = FacebookSdk.getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);

        return pref.getString("uniqueID","");
    }



}
