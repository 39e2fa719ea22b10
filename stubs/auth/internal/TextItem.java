// Stand-in for Firebase Auth's internal ID token parser (outside library; the name is the one
// UserImpl uses): parse() reads the claims of a JSON Web Token; a() is the claims, b() the
// sign-in provider named in the "firebase" claim.
package auth.internal;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class TextItem {

    private final Map claims;

    private TextItem(Map claims) {
        this.claims = claims;
    }

    static TextItem parse(String token) {
        Map claims = new HashMap();
        String[] parts = token != null ? token.split("\\.") : new String[0];
        if (parts.length >= 2) {
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                claims = (Map) toJava(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException | JSONException e) {
                claims = new HashMap();
            }
        }
        return new TextItem(claims);
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map map = new HashMap();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List list = new ArrayList();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value;
    }

    Map a() {
        return claims;
    }

    String b() {
        Object firebase = claims.get("firebase");
        return firebase instanceof Map ? (String) ((Map) firebase).get("sign_in_provider") : null;
    }
}
