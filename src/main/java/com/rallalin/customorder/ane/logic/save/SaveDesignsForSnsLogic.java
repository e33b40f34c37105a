/*
 * Uploads up to two design images for social sharing to a storage bucket and answers with their
 * URLs as JSON. proc parses the request, takes the app id, key and uuid from the base class and
 * passes them to uploadImages, which connects once, uploads each path in order and collects one
 * URL per file. An empty URL list is the only failure signal from uploadImages, and proc turns it,
 * like any exception, into the same error response; otherwise createResponse maps the two URLs by
 * position.
 */
package com.rallalin.customorder.ane.logic.save;

import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.aws.S3Manager;
import com.rallalin.customorder.ane.common.constant.ResultCodeConst;
import com.rallalin.customorder.ane.common.util.PlistUtil;
import com.rallalin.customorder.ane.common.util.SDKSign;
import com.rallalin.customorder.ane.dao.AppConf;
import com.rallalin.customorder.ane.logic.common.CommonLogic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * SNS向けのデザイン保存
 * 
 */
public class SaveDesignsForSnsLogic extends CommonLogic {

    /**
     * 処理
     * @param jsonString
     * @return
     */
    public JSONObject proc(String jsonString) {
        try {
            JSONObject param = new JSONObject(jsonString);
            String uuid = this.getUuid();

            AppConf appConf = this.getAppConf();

            List<String> imageUrls = uploadImages(param, appConf.getAppId(), appConf.getAppKey(), uuid);

            // Empty means no paths were given, the connection failed or one upload failed; the
            // cause is not distinguished.
            if (imageUrls.isEmpty()) {
                return this.createErrorResponse(PlistUtil.getString("message.saveDesignsForSns.error"));
            }

            return createResponse(imageUrls);
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);
            return this.createErrorResponse(PlistUtil.getString("message.saveDesignsForSns.error"));
        }
    }

    /**
     * 画像をアップロードする
     * @param param
     * @param appId
     * @param appKey
     * @param uuid
     * @return
     * @throws Exception
     */
    private List<String> uploadImages(
            JSONObject param, 
            String appId, 
            String appKey, 
            String uuid) throws Exception {
        // SNS向け画像のパスを取得
        String designImage1Path;
        // optString with a default yields an empty string for a missing key, so absent paths never
        // throw here.
        designImage1Path = param.optString("designImage1Path", "");
        String designImage2Path;
        designImage2Path = param.optString("designImage2Path", "");

        // Only when both are empty does the method stop before connecting; if just one is empty,
        // both entries still go into the list.
        if (designImage1Path.isEmpty() && designImage2Path.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> imagePaths = new ArrayList<String>();
        imagePaths.add(designImage1Path);
        imagePaths.add(designImage2Path);

        // アップロード処理
        S3Manager manager = new S3Manager();

        if (!manager.connectS3(appId, appKey, uuid)) {
            return Collections.emptyList();
        }

        // Objects go under the SHA-256 hash of the uuid plus a timestamp folder, e.g.
        // <hash>/<folder>/design1.png.
        String s3RootPath = String.format(
                "%s/%s", 
                SDKSign.hashSha256(uuid), 
                createFolderNameTimestamp());
        String s3bucket = PlistUtil.getString("bucket.public");

        List<String> imageUrls = new ArrayList<String>();
        for (String filePath : imagePaths) {
            File file = new File(filePath);
            String s3FilePath = String.format("%s/%s", s3RootPath, file.getName());
            if (!manager.uploadFile(s3bucket, s3FilePath, file)) {
                // One failed upload discards every URL gathered so far and stops the loop; files
                // already uploaded are not removed.
                imageUrls = Collections.emptyList();
                break;
            } else {
                String url = manager.getURL(s3bucket, s3FilePath);
                imageUrls.add(url);
            }
        }

        return imageUrls;
    }

    /**
     * レスポンスを生成
     * @param imageUrls
     * @return
     */
    private JSONObject createResponse(List<String> imageUrls) {
        try {
            JSONObject result = new JSONObject();
            result.put("resultCode", ResultCodeConst.SUCCESS);
            // The loop either adds a URL for every path or returns an empty list, so a non-empty
            // list always has both entries, in the order the paths were added.
            result.put("designImage1Url", imageUrls.get(0));
            result.put("designImage2Url", imageUrls.get(1));
            return result;
        } catch (Exception e) {
            SDKLogger.error(e.getMessage(), e);

            return this.createErrorResponse(PlistUtil.getString("message.saveDesignsForSns.error"));
        }
    }

}
