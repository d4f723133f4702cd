/*
 * Defines the numeric ids and payload classes for account and network events. Event pairs an id
 * with a Bundle of extras. LoginState and AppCreate can be built directly from values or parsed
 * from a JsonObject, with defaults for keys that are absent. CommandError403 carries a list of
 * headers, and LoginCancel and CommandSleep carry no data.
 */
package tw.com.lanvotix.android.event;

import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public interface BahaEvent {

    /**
     * The ids run from 10001 to 10007 with no repeats. A new id needs an unused value so it is not
     * confused with an existing one.
     */
    int EVENT_LOGIN_SUCCEED = 10001;
    int EVENT_LOGIN_CANCELED = 10002;
    int EVENT_LOGOUT = 10003;

    int EVENT_BAHAMUT_SLEEP = 10004;

    /**
     * 註冊一代 AppCreate 的回調，目前只抓出用戶等級，還有其他資料的話再自己補上去。
     */
    int EVENT_APP_CREATE_REQUEST = 10005;

    /**
     * 當遇到 cloudflare 的 403 鎖定時
     */
    int EVENT_CLOUDFLARE_403 = 10006;
    /**
     * log out from api code
     */
    int EVENT_LOGOUT_FROM_API_CODE = 10007;

    final class Event {

        public int id;
        public Bundle data;

        /**
         * data starts as an empty Bundle, so callers can put extras without a null check.
         */
        public Event(int id) {
            this.id = id;
            data = new Bundle();
        }
    }

    class LoginState {
        public JsonObject jsonObject;
        public boolean isLogin;
        public String userId;
        public String nickName;
        public int gold;
        public int gp;
        public int level;

        public LoginState() {
        }

        /**
         * The JsonObject must not be null. isLogin is true only when "success" exists and is true.
         * A missing string key gives null and a missing number gives -1. For example,
         * {"success":true,"lv":5} gives isLogin true, userId null, gold -1, gp -1 and level 5.
         */
        public LoginState(JsonObject jsonObject) {
            this.jsonObject = jsonObject;
            isLogin = jsonObject.has("success") && jsonObject.get("success").getAsBoolean();
            userId = jsonObject.has("userid") ? jsonObject.get("userid").getAsString() : null;
            nickName = jsonObject.has("nickname") ? jsonObject.get("nickname").getAsString() : null;
            gold = jsonObject.has("gold") ? jsonObject.get("gold").getAsInt() : -1;
            gp = jsonObject.has("gp") ? jsonObject.get("gp").getAsInt() : -1;
            level = jsonObject.has("lv") ? jsonObject.get("lv").getAsInt() : -1;
        }

        /**
         * Here gold and gp keep their default of 0, not -1, and jsonObject stays null.
         */
        public LoginState(String userId, String nickName, int level) {
            isLogin = true;
            this.userId = userId;
            this.nickName = nickName;
            this.level = level;
        }
    }

    class LoginCancel {
    }

    class CommandSleep {
    }

    class CommandError403 {
        public ArrayList<String> headers;

        /**
         * Stores the list reference as passed; no copy is made.
         */
        public CommandError403(ArrayList<String> headers) {
            this.headers = headers;
        }
    }

    class AppCreate {
        public JsonObject jsonObject;
        public int level;

        /**
         * When "lv" is absent, level stays 0, unlike LoginState, which uses -1.
         */
        public AppCreate(JsonObject jsonObject) {
            this.jsonObject = jsonObject;
            if (jsonObject.has("lv")) {
                level = jsonObject.get("lv").getAsInt();
            }
        }

        public AppCreate(int level) {
            this.level = level;
        }
    }

}
