/*
 * Tests the API functions that move files to and from S3 by using target/s3 as the emulator's
 * storage, with one folder per bucket and the key below it. The helpers build the inputs there or
 * in temp files: a static contents zip with a chosen modification time, and seven small images
 * with known text. Each test calls a function through the base class's answer or queued and
 * compares what comes back with the files under target/s3. getStaticContents is called several
 * times in a row, because its cache is checked against the zip's modification time.
 */
package com.rallalin.customorder.ane.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallalin.customorder.ane.ApiTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** The functions that upload to or fetch from the S3 emulator the API stand-in starts. */
public class S3FunctionsTest extends ApiTestBase {

    /**
     * The S3 root: an object is the file at bucket/key under this folder, so both
     * putStaticContents and object build their paths from it.
     */
    private static final File S3 = new File("target/s3");
    /**
     * Group numbers 1 to 7, which name the request fields designImage1Path to designImage7Path and
     * the matching Url fields in answers.
     */
    private static final String[] GROUPS = {"1", "2", "3", "4", "5", "6", "7"};

    /**
     * Puts the static contents zip, holding settlements/index.html with the given text, and any
     * further entries with the same text, into S3.
     */
    private static void putStaticContents(String text, long lastModified, String... entries) throws Exception {
        File zip = new File(S3, "customorder-contents/JinsStaticContents/staticcontents.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("settlements/index.html"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The time is set after the stream closes, because closing writes the file and would reset
        // its modification time; getStaticContents compares this time to decide whether to unpack
        // again.
        zip.setLastModified(lastModified);
    }

    /** The S3 object a URL that the SDK answers names. */
    private static File object(String url) {
        return new File(S3, URI.create(url).getPath());
    }

    /** "prefixNPath": path of an image file of its own, for each N. */
    private String images(String prefix) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String n : GROUPS) {
            File image = File.createTempFile("design" + n, ".png");
            Files.write(image.toPath(), ("image " + n).getBytes(StandardCharsets.UTF_8));
            // Builds JSON members without braces, for example
            // "designImage1Path":"/tmp/design1….png",…; callers wrap them in braces, and each file
            // holds "image N" so an uploaded object can be matched to its group.
            sb.append(sb.length() == 0 ? "" : ",").append('"').append(prefix).append(n).append("Path\":\"")
                    .append(image.getAbsolutePath()).append('"');
        }
        return sb.toString();
    }

    private static int count(File folder) {
        File[] files = folder.listFiles();
        int n = 0;
        // listFiles gives null for a missing folder, so a bucket nothing was uploaded to counts 0;
        // folders are walked into and only files are counted.
        for (File file : files == null ? new File[0] : files) {
            n += file.isDirectory() ? count(file) : 1;
        }
        return n;
    }

    @Test
    public void getStaticContentsUnpacksThenAnswersFromItsCacheUntilTheObjectChanges() throws Exception {
        // Cut to whole seconds so that the three times set below (60 s ago, 30 s ago, now) stay
        // exact and distinct even where the file system keeps only seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        putStaticContents("v1", now - 60000);
        File root = new File(answer("getStaticContents", "{}").getString("contentsRootPath"));
        File page = new File(root, "settlements/index.html");
        assertEquals("v1", read(page));
        // The zip is unpacked into the root and not left there.
        assertFalse(new File(root, "staticcontents.zip").exists());

        // The page is changed on disk, so reading "kept" after the next call shows it was not
        // unpacked again while the zip's time stayed the same.
        Files.write(page.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertEquals(root.getPath(), answer("getStaticContents", "{}").getString("contentsRootPath"));
        assertEquals("kept", read(page));

        // A newer modification time makes the next call unpack into the same root, over the "kept"
        // page.
        putStaticContents("v2", now - 30000);
        assertEquals(root.getPath(), answer("getStaticContents", "{}").getString("contentsRootPath"));
        assertEquals("v2", read(page));

        // a zip that fails partway through unpacking leaves the contents as they were
        putStaticContents("v3", now, "settlements/index.html/v3.html");
        assertEquals(root.getPath(), answer("getStaticContents", "{}").getString("contentsRootPath"));
        assertEquals("v2", read(page));
    }

    @Test
    public void getSettlementsUrlForPayment04IsThePageInTheStaticContents() throws Exception {
        putStaticContents("pay", System.currentTimeMillis() - 60000);
        String root = answer("getStaticContents", "{}").getString("contentsRootPath");
        JSONObject answer = answer("getSettlementsUrl", "{\"order\":{\"orderId\":\"o1\",\"payment\":\"04\"}}");
        assertEquals("o1", answer.getString("orderId"));
        assertEquals(new File(root, "settlements/index.html").toURI().toString().replace("file:/", "file:///"),
                answer.getString("settlementsUrl"));
    }

    @Test
    public void saveDesignsForOrdersUploadsThenPostsTheUrls() throws Exception {
        JSONObject saved = queued("saveDesignsForOrders", "{" + images("designImage") + ",\"sku\":\"P1\"}", null);
        assertEquals(0, saved.getInt("resultCode"));
        assertEquals("P1", saved.getString("sku"));
        for (String n : GROUPS) {
            String url = saved.getString("designImage" + n + "Url");
            assertTrue(url.contains("/customorder-mydesign/"));
            assertEquals("image " + n, read(object(url)));
        }
        // The object count is taken before the failing call so that the assertion after it can
        // show nothing was uploaded.
        int objects = count(new File(S3, "customorder-mydesign"));
        // The regex removes the comma and the designImage7Path member, which is never first; this
        // request also has no sku.
        String withoutImage7 = "{" + images("designImage").replaceAll(",\"designImage7Path\":\"[^\"]*\"", "") + "}";
        assertEquals(1, queued("saveDesignsForOrders", withoutImage7, null).getInt("resultCode"));
        assertEquals(objects, count(new File(S3, "customorder-mydesign")));
    }

    @Test
    public void saveDesignsForGalleriesUploadsThenPostsTheUrls() throws Exception {
        JSONObject saved = queued("saveDesignsForGalleries", "{" + images("designImage")
                + ",\"sku\":\"P1\",\"userName\":\"u\",\"userImageUrl\":\"\"}", null);
        assertEquals(0, saved.getInt("resultCode"));
        String url = saved.getString("galleryImage7Url");
        assertTrue(url.contains("/customorder-gallery/"));
        assertEquals("image 7", read(object(url)));
    }

    @Test
    public void saveDesignsForSnsUploadsToThePublicBucket() throws Exception {
        JSONObject saved = queued("saveDesignsForSns", "{" + images("designImage") + "}", null);
        assertEquals(0, saved.getInt("resultCode"));
        assertTrue(saved.getString("designImage2Url").contains("/customorder-public/"));
        assertEquals("image 2", read(object(saved.getString("designImage2Url"))));
    }

    @Test
    public void saveMyDesignsAnswersItsIdThenGetMyDesignsListsIt() throws Exception {
        JSONObject answer = answer("saveMyDesigns", "{\"myDesign\":{\"sku\":\"P3\"," + images("myDesignImage") + "}}");
        String id = answer.getJSONObject("myDesign").getString("myDesignId");
        // The stored design, with its image URLs, is read from the runJob.ane.success event, not
        // from the answer.
        JSONObject saved = new JSONObject(event("runJob.ane.success")).getJSONObject("myDesign");
        assertEquals("image 1", read(object(saved.getString("myDesignImage1Url"))));
        assertTrue(answer("getMyDesigns", "{}").toString().contains("\"myDesignId\":\"" + id + "\""));
        // An empty sku is reported under the path myDesign.sku.
        assertValidationError(answer("saveMyDesigns", "{\"myDesign\":{\"sku\":\"\"," + images("myDesignImage") + "}}"),
                "myDesign.sku");
    }

    @Test
    public void updateMyDesignsUploadsThenPuts() throws Exception {
        assertEquals(0, answer("updateMyDesigns", "{\"myDesign\":{\"myDesignId\":\"d1\",\"sku\":\"P2\","
                + images("myDesignImage") + "}}").getInt("resultCode"));
        JSONObject updated = new JSONObject(event("runJob.ane.success")).getJSONObject("myDesign");
        assertEquals("image 6", read(object(updated.getString("myDesignImage6Url"))));
        // The sku sent with the update, P2, is what getMyDesigns lists first.
        assertEquals("P2", answer("getMyDesigns", "{}").getJSONArray("myDesigns").getJSONObject(0).getString("sku"));
    }
}
