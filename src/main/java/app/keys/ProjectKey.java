/*
 * Maps key strings, and a few short aliases, to enum constants. When the class loads, a static
 * block puts every constant's name and any non-empty alias into one lookup map, and fromKey reads
 * that map, turning null or unmatched strings into UNKNOWN. Names and aliases share the map, so
 * each string must belong to one constant; a later put for the same string would replace the
 * earlier one.
 */
package app.keys;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * The supported keys, each with an optional alias.
 */
public enum ProjectKey
{
    /**
     * The result fromKey gives for null or unmatched strings; its own name "unknown" also resolves
     * here.
     */
    UNKNOWN("unknown", ""),
    ABOUT("about", ""),
    ACCESS_METHODS("access-methods", ""),
    ANALYTICS("analytics", ""),
    ANALYTICS_PROVIDER("analytics-provider", ""),
    ANALYTICS_PARAMETER("analytics-parameter", ""),
    ANDROID_SDK("android-sdk", ""),
    APP_DEFINITION("app-definition", ""),
    APP_NAME("app-name", ""),
    APK_FILENAME("apk-filename", ""),
    AUDIO_SOURCE("audio-source", ""),
    BORDER_IMAGE("border-image", ""),
    BORDER_IMAGES("border-images", ""),
    BRANCH("branch", ""),
    CHANGE("change", ""),
    CHANGES("changes", ""),
    COLOR("color", ""),
    COLORS("colors", ""),
    /**
     * The second value is the alias: fromKey("cm") and fromKey("color-mapping") both give
     * COLOR_MAPPING.
     */
    COLOR_MAPPING("color-mapping", "cm"),
    COLOR_THEME("color-theme", ""),
    COLOR_SCHEME("color-scheme", ""),
    COMPRESSION("compression", ""),
    DEEP_LINKING("deep-linking", ""),
    DESCRIPTION("description", ""),
    DEVICE("device", ""),
    DISPLAY_NAME("display-name", ""),
    EXPIRY("expiry", ""),
    EXPIRY_DATE("expiry-date", ""),
    EXPIRY_DAYS("expiry-days", ""),
    FEATURE("feature", "e"),
    FEATURES("features", ""),
    FILENAME("filename", "f"),
    FONT("font", ""),
    FONT_NAME("font-name", ""),
    FOREGROUND("foreground", ""),
    FORM("form", ""),
    GOOGLE_PLAY("google-play", ""),
    IMAGE("image", ""),
    IMAGES("images", ""),
    IPA_APP_TYPE("ipa-app-type", ""),
    IPA_ASSET_FILENAME("ipa-asset-filename", ""),
    IPA_CONTAINER_AUDIO("ipa-container-audio", ""),
    IPA_CONTAINER_URL("ipa-container-url", ""),
    IPA_FILENAME("ipa-filename", ""),
    IPA_VERSION("ipa-version", ""),
    INSTALL_LOCATION("install-location", ""),
    INTERFACE_LANGUAGES("interface-languages", ""),
    KEY("key", ""),
    KEYBOARD("keyboard", ""),
    LEXICAL_MODEL("lexical-model", ""),
    LINK("link", ""),
    LINK_ID("link-id", ""),
    LIST_ITEM("list-item", ""),
    MENU_ITEM("menu-item", ""),
    MENU_ITEMS("menu-items", ""),
    META("meta", ""),
    MULTIPLE_APKS("multiple-apks", ""),
    NAME("name", ""),
    PLACEMENT("placement", ""),
    PUBLISHING("publishing", ""),
    PWA_APP_STORE_LINK("pwa-app-store-link", ""),
    PWA_DESCRIPTION("pwa-description", ""),
    PWA_MANIFEST("pwa-manifest", ""),
    PWA_PLAY_LINK("pwa-play-link", ""),
    PWA_REPOSITORY("pwa-repository", ""),
    PWA_SUB_DIRECTORY("pwa-sub-directory", ""),
    PWA_TEXT("pwa-text", ""),
    SCRIPTURE_EARTH("scripture-earth", ""),
    SECURITY("security", ""),
    SIGNING_IDENTITY("signing-identity", ""),
    SPACE_BAR("space-bar", ""),
    STYLE("style", ""),
    STYLES("styles", ""),
    STYLE_DECL("style-decl", "sd"),
    SYNC_OPTIONS("sync_options", ""),
    THUMBNAIL("thumbnail", ""),
    TITLE("title", ""),
    TRAIT("trait", ""),
    TRANSLATION("translation", "t"),
    TRANSLATION_MAPPING("translation-mapping", "tm"),
    TRANSLATION_MAPPINGS("translation-mappings", ""),
    URI("uri", ""),
    USER_DETAIL("user-detail", ""),
    VERSION("version", ""),
    VIDEO("video", ""),
    VIEWER("viewer", ""),
    WRITING_SYSTEM("writing-system", "");

    private final String keyName;
    /**
     * Empty for most constants, which means no alias; hasAlias tests this.
     */
    private final String alias;

    private static final Map<String, ProjectKey> KEY_LOOKUP = new HashMap<>();

    /**
     * Runs after all constants are built, since enum constants are initialized first. It must stay
     * below KEY_LOOKUP's declaration so the map exists when it is filled.
     */
    static
    {
        for (ProjectKey key : EnumSet.allOf(ProjectKey.class))
        {
            KEY_LOOKUP.put(key.getKeyName(), key);
            // Skipping empty aliases keeps "" out of the map; otherwise every constant would put
            // it, and the last one, WRITING_SYSTEM, would win.
            if (key.hasAlias())
            {
                KEY_LOOKUP.put(key.getAlias(), key);
            }
        }
    }

    ProjectKey(String keyName, String alias)
    {
        this.keyName = keyName;
        this.alias = alias;
    }

    /**
     * Returns the key from its key name. The search includes aliases.
     * @param key The key name.
     * @return The type associated with the specified key name, or UNKNOWN if there is none.
     */
    public static ProjectKey fromKey(String key)
    {
        ProjectKey result = null;

        // A null key skips the lookup and falls through to UNKNOWN. Matching is exact and
        // case-sensitive: "tm" gives TRANSLATION_MAPPING, but "TM" or "Color" gives UNKNOWN.
        if (key != null)
        {
            result = KEY_LOOKUP.get(key);
        }
        return result == null ? UNKNOWN : result;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getKeyName()
    {
        return keyName;
    }

    public boolean hasAlias()
    {
        // True for the six constants given a short alias, such as "sd" for STYLE_DECL.
        return StringUtils.isNotEmpty(alias);
    }
}
