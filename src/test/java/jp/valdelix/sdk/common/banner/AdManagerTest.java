/*
 * Tests how AdManager picks ads and fills a banner HTML template, using the ad data that
 * AdManager's static lookups hold after the plugin is initialized in setUp. The small parsers
 * (BannerStatus, AdModelSetting, LocationSpec, InterstitialSpec, AdItem) are checked on hand-built
 * JSON, and the static lookups and draws are checked on that loaded data. The helpers display,
 * adItem and spec build objects or capture a listener result synchronously. fill writes a template
 * into the cache directory, runs writeTemplate and reads the filled copy back as name=value lines.
 * One test briefly empties the private interstitialSpecList by reflection and puts its contents
 * back in a finally block.
 */
package jp.valdelix.sdk.common.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adserver.AdServer;
import jp.obririx.unity.valdelix.plugin.GameHost;
import jp.valdelix.sdk.common.AdConfig.AdPosition;
import jp.valdelix.sdk.common.adid.CacheManager;
import jp.valdelix.sdk.common.http.ResultListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ad selection and template filling, on the stand-in's ad data (stubs/adserver/data/ad_data.json). */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Kept so the template test can compare the filled base URL and link against the server's own
     * base URL.
     */
    private AdServer server;

    @Before
    public void setUp() {
        // Runs before each test; the static AdManager calls in the tests read the state this
        // initialization leaves.
        server = GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
    }

    /**
     * Reads result[0] as soon as displayBanner returns, with no waiting, so only a listener call
     * made during displayBanner is seen; if no call is made the result is "null", so an asserted
     * "" means the listener was called with an empty value.
     */
    private static String display(int model, String location) {
        // A one-element array lets the anonymous listener hand its result back, because a captured
        // local must be effectively final.
        final Object[] result = new Object[1];
        AdManager.displayBanner(model, location, AdPosition.TOP, new ResultListener() {
            public void onSuccess(Object value) {
                result[0] = value;
            }

            public void onError(Throwable error) {
                result[0] = error;
            }
        });
        return String.valueOf(result[0]);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * A display window from 2000 to 2099, so any item built with it is inside its window while the
     * tests run.
     */
    private static final String ON = "\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2099-12-31 23:59:59\"";

    /** An item of these fields and this external_ad_disp_mng content, or null if parse rejects it. */
    private static AdManager.AdItem adItem(String fields, String mng) throws Exception {
        AdManager.AdItem item = new AdManager.AdItem();
        // Non-empty fields must end with a comma: adItem("\"primary_flg\":1,", ON) parses
        // {"primary_flg":1,"external_ad_disp_mng":{...}}; a false from parse gives null.
        return item.parse(json("{" + fields + "\"external_ad_disp_mng\":{" + mng + "}}")) ? item : null;
    }

    private static AdManager.LocationSpec spec(int m, int n) throws Exception {
        AdManager.LocationSpec spec = new AdManager.LocationSpec();
        // spec(2, 5) parses {"ad_location":"stage","frequency_m":2,"frequency_n":5}, so every spec
        // made here is for location "stage".
        spec.parse(json("{\"ad_location\":\"stage\",\"frequency_m\":" + m + ",\"frequency_n\":" + n + "}"));
        return spec;
    }

    @Test
    public void bannerStatusZeroOrNoAdTypeMeansNoBanner() throws Exception {
        AdManager.BannerStatus off = new AdManager.BannerStatus();
        off.parse(json("{\"ad_model\":1,\"status\":0}"));
        // A model present with status 0 gives 0, while model 3 has no entry and gives -1.
        assertEquals(0, off.getStatusForModel(1));
        assertEquals(-1, off.getStatusForModel(3));
        // The loaded data gives model 1 status 1 and model 2 status 0, and displaying for model 2
        // then reports an empty result.
        assertEquals(1, AdManager.getBannerStatus(1));
        assertEquals(0, AdManager.getBannerStatus(2));
        assertEquals("", display(2, "home_banner"));

        AdManager.AdModelSetting setting = new AdManager.AdModelSetting();
        setting.parse(json("{\"ad_model\":1,\"ad_location\":\"top\",\"ad_type\":3}"));
        // Both model and location must match; a change to either one gives -1.
        assertEquals(3, setting.getAdType(1, "top"));
        assertEquals(-1, setting.getAdType(1, "bottom"));
        assertEquals(-1, setting.getAdType(3, "top"));
        // The static lookup answers 0, not -1, for a location with no setting.
        assertEquals(2, AdManager.getAdType(1, "home_banner"));
        assertEquals(0, AdManager.getAdType(1, "nowhere"));
        assertEquals("status 1 but no ad_type", "", display(1, "nowhere"));
    }

    @Test
    public void frequencyShowsTheFirstMOfEveryNCalls() throws Exception {
        AdManager.LocationSpec twoOfFive = spec(2, 5);
        AdManager.LocationSpec always = spec(3, 3);
        AdManager.LocationSpec never = spec(0, 3);
        assertTrue(twoOfFive.matchesLocation("stage"));
        assertFalse(twoOfFive.matchesLocation("home"));
        StringBuilder shown = new StringBuilder();
        // With m=2 and n=5 the first two of every five calls show, so 12 calls give oo--- twice
        // and then oo; m equal to n shows on every call, and m=0 never shows.
        for (int i = 0; i < 12; i++) {
            shown.append(twoOfFive.tryDisplay() ? 'o' : '-');
            assertTrue(always.tryDisplay());
            assertFalse(never.tryDisplay());
        }
        assertEquals("oo---oo---oo", shown.toString());
        // stage_clear has a spec in the loaded data, so the lottery is allowed there.
        assertTrue(AdManager.isLotteryAllowed("stage_clear"));
        assertFalse("a location without a spec never shows", AdManager.isLotteryAllowed("no_such_location"));
    }

    @Test
    public void interstitialPrioritiesAndLimits() throws Exception {
        AdManager.InterstitialSpec low = new AdManager.InterstitialSpec();
        low.parse(json("{\"priority\":1,\"max_display_count_total\":3,\"max_display_count_daily\":2}"));
        AdManager.InterstitialSpec high = new AdManager.InterstitialSpec();
        high.parse(json("{\"priority\":9,\"max_display_count_total\":1,\"max_display_count_daily\":5}"));
        AdManager.PrioritySorter sorter = new AdManager.PrioritySorter();
        // Ordering is ascending by priority: 1 before 9 gives a negative result, and equal specs
        // compare as 0.
        assertTrue(sorter.compare(low, high) < 0);
        assertTrue(sorter.compare(high, low) > 0);
        assertEquals(0, sorter.compare(low, low));
        // low allows 2 a day and 3 in total, so count 1 passes and count 2 meets the daily limit;
        // high allows 1 in total, so count 1 meets it.
        assertTrue(low.isUnderLimit(1));
        assertFalse("daily limit", low.isUnderLimit(2));
        assertFalse("total limit", high.isUnderLimit(1));
        assertFalse("no limits given", new AdManager.InterstitialSpec().isUnderLimit(0));

        // 301, 401 and 402 have equal priority: each of them wins some draws
        Set<Integer> winners = new HashSet<Integer>();
        // The draw is random, so only the set of winning indexes over 60 draws is checked, not
        // their order.
        for (int i = 0; i < 60; i++) {
            winners.add(AdManager.selectAdIndex(5));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), winners);

        // Reflection reaches the private static list; it is copied before clearing and refilled in
        // finally, so later tests see the original specs even if the assertion fails.
        Field field = AdManager.class.getDeclaredField("interstitialSpecList");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Object> specs = (List<Object>) field.get(null);
        List<Object> saved = new ArrayList<Object>(specs);
        specs.clear();
        try {
            assertEquals("no priorities at all: the first candidate", 0, AdManager.selectAdIndex(5));
        } finally {
            specs.addAll(saved);
        }
    }

    @Test
    public void drawsPickByTypeTargetingAndWeight() {
        // In the loaded data, type 2 gives the single banner 201 whichever flag is passed; types
        // 5, 3 and 7 give null rather than an empty list.
        List<AdManager.AdItem> plain = AdManager.drawAds(2, true);
        assertEquals(1, plain.size());
        assertEquals(201, plain.get(0).getAdId());
        assertEquals("single select takes targeted banners", 201, AdManager.drawAds(2, false).get(0).getAdId());
        assertNull("nothing is drawn for interstitials", AdManager.drawAds(5, true));
        assertNull("no ads of the type", AdManager.drawAds(3, true));
        assertNull("unknown type", AdManager.drawAds(7, true));

        // The weighted draw picks the same single banner 201 for type 2.
        List<AdManager.AdItem> weighted = AdManager.drawWeightedAds(2);
        assertEquals(1, weighted.size());
        assertEquals(201, weighted.get(0).getAdId());
        assertNull("items without a rate have no weight", AdManager.drawWeightedAds(5));
        assertNull(AdManager.drawWeightedAds(7));
    }

    @Test
    public void itemIsShownOnlyInsideItsWindowAndMalformedItemsAreRejected() throws Exception {
        // An in-window item whose default package is not the host app shows even when installed
        // apps are not allowed.
        assertTrue(adItem("\"default_package\":\"com.example.none\",", ON).tryDisplayAtTime(false));
        // A window that starts in 2098 is still to come, and one that ended in 2001 is over, so
        // neither shows.
        assertFalse(adItem("", "\"start_date\":\"2098-01-01 00:00:00\",\"end_date\":\"2099-12-31 23:59:59\"").tryDisplayAtTime(true));
        assertFalse(adItem("", "\"start_date\":\"2000-01-01 00:00:00\",\"end_date\":\"2001-01-01 00:00:00\"").tryDisplayAtTime(true));
        // The Robolectric application's own package counts as installed, which ties the item's
        // display to the flag.
        String host = RuntimeEnvironment.getApplication().getPackageName();
        AdManager.AdItem installed = adItem("\"default_package\":\"" + host + "\",", ON);
        assertFalse("installed apps only when allowed", installed.tryDisplayAtTime(false));
        assertTrue(installed.tryDisplayAtTime(true));

        // primary_flg is rejected as the number 1 but accepted as the string "true".
        assertNull("primary_flg must be a boolean", adItem("\"primary_flg\":1,", ON));
        assertTrue(adItem("\"primary_flg\":\"true\",", ON) != null);
        assertFalse("external_ad_disp_mng is required", new AdManager.AdItem().parse(json("{\"ad_id\":5}")));

        String movieUrl = "\"movie_url\":\"valdelix://ext-app:80/movie?movie_url=x\",";
        // A movie ad needs both ad_content_kind 2 and a non-empty movie_url.
        assertTrue(adItem(movieUrl, "\"ad_content_kind\":2").isMovieAd());
        assertFalse(adItem(movieUrl, "\"ad_content_kind\":1").isMovieAd());
        assertFalse(adItem("\"movie_url\":\"\",", "\"ad_content_kind\":2").isMovieAd());
        assertNull("an interstitial without movie_url has no movie", adItem("\"ad_type\":5,", ON).getMovieUrl());
    }

    /** Writes a template of the given lines, fills it with the item and returns the filled lines. */
    private static Map<String, String> fill(String tokens, String itemJson, AdPosition position) throws Exception {
        // writeTemplate gets the template's name, and the filled copy is read from the same name
        // with a leading underscore in the cache directory.
        File template = new File(CacheManager.getCacheDir(), "rules_template_8.html");
        File filled = new File(CacheManager.getCacheDir(), "_rules_template_8.html");
        Files.write(template.toPath(), tokens.getBytes(StandardCharsets.UTF_8));
        try {
            AdManager.AdItem item = new AdManager.AdItem();
            assertTrue(item.parse(json(itemJson)));
            // toJson builds one app entry, which the brackets wrap into the JSON array that
            // writeTemplate fills into [[SDK_APPS]].
            String apps = "[" + item.toJson(1, "rules_loc", 1, true) + "]";
            AdManager.writeTemplate(template.getName(), apps, position, 1, "rules_loc");
            assertEquals("the template itself is kept", tokens, new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8));
            return lines(filled);
        } finally {
            // Both files are removed even when an assertion fails, so the next fill starts without
            // them.
            template.delete();
            filled.delete();
        }
    }

    private static String item(String title) {
        // The title is put in unescaped, so callers pass it already JSON-escaped, as the quote
        // test does.
        return "{\"ad_id\":901,\"appli_id\":\"9001\",\"ad_type\":2,\"title\":\"" + title + "\","
                + "\"default_package\":\"com.example.none\",\"incentive_type\":\"REWARD_NONE\","
                + "\"banner_url_list\":[\"http://cdn.test/img/b901.png\"],\"external_ad_disp_mng\":{" + ON + "}}";
    }

    @Test
    public void templateIsFilledWithTheAdsAndSettings() throws Exception {
        // Type 2 has template_2.html, and a type without one gives "" rather than null.
        assertEquals("template_2.html", AdManager.findTemplateFile(2));
        assertEquals("no template for the type", "", AdManager.findTemplateFile(3));

        // Each line is name=[[TOKEN]], so lines() maps each name to what replaced its token.
        String tokens = "path=[[SDK_PATH]]\nbase=[[BASE_URL]]\nalign=[[VARTICAL_ALIGN]]\nenv=[[APPLILINK_ENV]]\n"
                + "country=[[COUNTRY_CODE]]\nimpression=[[IMPRESSION_ID]]\nns=[[NS]]\nmodel=[[AD_MODEL]]\n"
                + "location=[[AD_LOCATION]]\nself=[[SELF]]\napps=[[SDK_APPS]]\n";
        // BOTTOM is expected to fill the vertical-align token with "2"; the impression id and apps
        // vary, so they are checked apart from the fixed map.
        Map<String, String> out = fill(tokens, item("Rules Game"), AdPosition.BOTTOM);
        String cache = CacheManager.getCacheDir();
        String base = server.getBaseUrl();
        Map<String, String> expected = Map.of("path", "file://" + cache, "base", base, "align", "2", "env", "sandbox",
                "country", "JP", "ns", "vdx", "model", "1", "location", "rules_loc", "self", base);
        for (Map.Entry<String, String> token : expected.entrySet()) {
            assertEquals(token.getKey(), token.getValue(), out.get(token.getKey()));
        }

        JSONObject ad = new JSONArray(out.get("apps")).getJSONObject(0);
        assertEquals(901, ad.getInt("ad_id"));
        assertEquals("Rules Game", ad.getString("title"));
        // The banner URL is rewritten to the cached file under res, using the file name from
        // banner_url_list.
        assertEquals("file://" + cache + "/res/b901.png", ad.getString("banner_url"));
        // com.example.none is not the host app's package, so the app is reported as not installed.
        assertEquals("0", ad.getString("install_flg"));
        // target_url is URL-encoded in the page, so it is decoded before its prefix is compared.
        String link = URLDecoder.decode(ad.getString("target_url"), "UTF-8");
        assertTrue(link, link.startsWith("valdelix://ext-app:80/send?url=" + base + "/recommend/app/click"
                + "&suburl=" + base + "/analysis/click_regist&ad_id_from=100&ad_id_to=901"));
        assertTrue("the page's impression id is the link's", link.contains("&impression_id=" + out.get("impression") + "&"));

        assertEquals("no position: 1", "1", fill("align=[[VARTICAL_ALIGN]]\n", item("Rules Game"), null).get("align"));

        // The title holds escaped quotes and a newline; the newline must stay escaped in the page,
        // or the apps line would split across lines and the JSON array would not parse.
        String title = new JSONArray(fill("apps=[[SDK_APPS]]\n", item("Say \\\"hi\\\" for $5\\nnow"), null).get("apps"))
                .getJSONObject(0).getString("title");
        assertEquals("quotes, '$' and line breaks reach the page as written", "Say \"hi\" for $5\nnow", title);
    }

    /**
     * Fails on any "[[" left over, so an unreplaced token is caught.
     */
    private static Map<String, String> lines(File file) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        List<String> all = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        for (String line : all) {
            assertFalse(line, line.contains("[["));
            int eq = line.indexOf('=');
            // The line is split at the first '=', so values such as query strings may hold more
            // '='; a line with no '=', or one starting with '=', is skipped.
            if (eq > 0) {
                out.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return out;
    }
}
