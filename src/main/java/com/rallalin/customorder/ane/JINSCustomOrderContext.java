/*
 * Exposes a fixed table of named native functions to the ActionScript side of an AIR app and
 * provides two static services those functions can share: a single lazily built job manager and a
 * way to send results back as status events. State is static: one context instance created at
 * class load, and a job manager created on the first getJobManager call and reused afterwards.
 * getJobManager reads the activity from that instance, so it can only succeed once the instance
 * has an activity to return. dispatchEvent routes each callback through the same instance.
 */
package com.rallalin.customorder.ane;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.google.common.base.Strings;
import com.rallalin.customorder.ane.common.SDKLogger;
import com.rallalin.customorder.ane.common.jobqueue.JobManagerFactory;
import com.rallalin.customorder.ane.function.InitializeFunction;
import com.rallalin.customorder.ane.function.delete.DeleteGalleriesFunction;
import com.rallalin.customorder.ane.function.delete.DeleteMyDesignsFunction;
import com.rallalin.customorder.ane.function.delete.DeleteMyFavoriteGalleryFunction;
import com.rallalin.customorder.ane.function.delete.DeleteOrdersFunction;
import com.rallalin.customorder.ane.function.delete.DeletePurchasesFunction;
import com.rallalin.customorder.ane.function.get.GetAddressFunction;
import com.rallalin.customorder.ane.function.get.GetAplicationVersionFunction;
import com.rallalin.customorder.ane.function.get.GetGalleriesFunction;
import com.rallalin.customorder.ane.function.get.GetLensOptionsFunction;
import com.rallalin.customorder.ane.function.get.GetModelsFunction;
import com.rallalin.customorder.ane.function.get.GetMyDesignsFunction;
import com.rallalin.customorder.ane.function.get.GetOrdersFunction;
import com.rallalin.customorder.ane.function.get.GetPatternStampValidationsFunction;
import com.rallalin.customorder.ane.function.get.GetPatternsFunction;
import com.rallalin.customorder.ane.function.get.GetPriceFunction;
import com.rallalin.customorder.ane.function.get.GetProductsFunction;
import com.rallalin.customorder.ane.function.get.GetProductsStockFunction;
import com.rallalin.customorder.ane.function.get.GetPsGroupsFunction;
import com.rallalin.customorder.ane.function.get.GetPurchasesDetailFunction;
import com.rallalin.customorder.ane.function.get.GetPurchasesFunction;
import com.rallalin.customorder.ane.function.get.GetSettlementsUrlFunction;
import com.rallalin.customorder.ane.function.get.GetStampsFunction;
import com.rallalin.customorder.ane.function.get.GetStaticContentsFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesModelsFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesPatternStampValidationsFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesPatternsFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesProductsStockFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesPsGroupsFunction;
import com.rallalin.customorder.ane.function.get.GetSunglassesStampsFunction;
import com.rallalin.customorder.ane.function.get.GetUserFunction;
import com.rallalin.customorder.ane.function.get.GetUuidFunction;
import com.rallalin.customorder.ane.function.get.GetValidationRulesFunction;
import com.rallalin.customorder.ane.function.save.SaveDesignsForGalleriesFunction;
import com.rallalin.customorder.ane.function.save.SaveDesignsForOrdersFunction;
import com.rallalin.customorder.ane.function.save.SaveDesignsForSnsFunction;
import com.rallalin.customorder.ane.function.save.SaveMyDesignsFunction;
import com.rallalin.customorder.ane.function.save.SaveMyFavoriteGalleryFunction;
import com.rallalin.customorder.ane.function.save.SaveOrdersFunction;
import com.rallalin.customorder.ane.function.save.SaveUserFunction;
import com.rallalin.customorder.ane.function.update.UpdateMyDesignsFunction;
import com.rallalin.customorder.ane.function.update.UpdateOrdersFunction;
import com.path.android.jobqueue.JobManager;

import java.util.HashMap;
import java.util.Map;

public class JINSCustomOrderContext extends FREContext {

    /**
     * Created eagerly when the class loads, so getInstance never returns null. getJobManager and
     * dispatchEvent both go through this object rather than any other context instance.
     */
    private static JINSCustomOrderContext instance = new JINSCustomOrderContext();
    /**
     * Stays null until the first getJobManager call. After that the same manager is returned for
     * the life of the class, and dispose does not clear it.
     */
    private static JobManager jobManager = null;

    public static JINSCustomOrderContext getInstance() {
        return instance;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Each call builds a fresh map with new function objects, so callers do not share these
        // instances between calls. The keys are the exact names the ActionScript side must use.
        // Because put replaces an earlier entry with the same key, every name here must stay
        // unique or the earlier function becomes unreachable.
        Map<String, FREFunction> result = new HashMap<String, FREFunction>();
        result.put("initialize", new InitializeFunction());
        result.put("getUuid", new GetUuidFunction());
        result.put("getAplicationVersion", new GetAplicationVersionFunction());
        result.put("getValidationRules", new GetValidationRulesFunction());
        result.put("getProducts", new GetProductsFunction());
        result.put("saveDesignsForOrders", new SaveDesignsForOrdersFunction());
        result.put("saveDesignsForSns", new SaveDesignsForSnsFunction());
        result.put("saveDesignsForGalleries", new SaveDesignsForGalleriesFunction());
        result.put("getMyDesigns", new GetMyDesignsFunction());
        result.put("saveMyDesigns", new SaveMyDesignsFunction());
        result.put("updateMyDesigns", new UpdateMyDesignsFunction());
        result.put("deleteMyDesigns", new DeleteMyDesignsFunction());
        result.put("getGalleries", new GetGalleriesFunction());
        result.put("deleteGalleries", new DeleteGalleriesFunction());
        result.put("saveMyFavoriteGallery", new SaveMyFavoriteGalleryFunction());
        result.put("deleteMyFavoriteGallery", new DeleteMyFavoriteGalleryFunction());
        result.put("saveOrders", new SaveOrdersFunction());
        result.put("getOrders", new GetOrdersFunction());
        result.put("deleteOrders", new DeleteOrdersFunction());
        result.put("updateOrders", new UpdateOrdersFunction());
        result.put("getPrice", new GetPriceFunction());
        result.put("getSettlementsUrl", new GetSettlementsUrlFunction());
        result.put("getPurchases", new GetPurchasesFunction());
        result.put("deletePurchases", new DeletePurchasesFunction());
        result.put("getPurchasesDetail", new GetPurchasesDetailFunction());
        result.put("getUser", new GetUserFunction());
        result.put("saveUser", new SaveUserFunction());
        result.put("getStaticContents", new GetStaticContentsFunction());
        result.put("getAddress", new GetAddressFunction());
        result.put("getPsGroups", new GetPsGroupsFunction());
        result.put("getPatterns", new GetPatternsFunction());
        result.put("getStamps", new GetStampsFunction());
        result.put("getPatternStampValidations", new GetPatternStampValidationsFunction());
        result.put("getProductsStock", new GetProductsStockFunction());
        result.put("getLensOptions", new GetLensOptionsFunction());
        result.put("getModels", new GetModelsFunction());
        result.put("getSunglasses", new GetSunglassesFunction());
        result.put("getSunglassesModels", new GetSunglassesModelsFunction());
        result.put("getSunglassesPsGroups", new GetSunglassesPsGroupsFunction());
        result.put("getSunglassesPatterns", new GetSunglassesPatternsFunction());
        result.put("getSunglassesPatternStampValidations", new GetSunglassesPatternStampValidationsFunction());
        result.put("getSunglassesProductsStock", new GetSunglassesProductsStockFunction());
        result.put("getSunglassesStamps", new GetSunglassesStampsFunction());
        return result;
    }

    /**
     * Releases nothing. The static instance and job manager outlive any disposal of this context.
     */
    @Override
    public void dispose() {
    }

    /**
     * {@link JobManager}を返します.（シングルトン）
     *
     * @return {@link JobManager}のインスタンス
     */
    public static synchronized JobManager getJobManager() {
        // Fast path once the manager exists. The method is synchronized on the class, so two
        // threads racing on the first call cannot both create a manager; the second one sees the
        // non-null field here.
        if (jobManager != null) return jobManager;
        // Uses the application context, which lives as long as the process rather than a single
        // activity. This still requires getActivity() to return an activity at the moment of the
        // first call.
        Context context = JINSCustomOrderContext.getInstance().getActivity().getApplicationContext();
        jobManager = JobManagerFactory.create(context);
        return jobManager;
    }

    /**
     * イベントを転送します．
     *
     * @param callbackId コールバックID
     * @param parameters 転送するパラメータ
     */
    public static void dispatchEvent(String callbackId, String parameters) {
        FREContext context = getInstance();
        // Both values must be non-empty. For example, callbackId "cb1" with parameters "" only
        // logs a warning and sends nothing, and so does a null callbackId. The warning includes
        // the callbackId but not the parameters.
        if (Strings.isNullOrEmpty(callbackId) || Strings.isNullOrEmpty(parameters)) {
            SDKLogger.warn("failed to dispatch event. callbackId = %s", callbackId);
        } else {
            SDKLogger.debug("dispatch event. callbackId = %s, params = %s", callbackId, parameters);
            // The callbackId is sent as the event code and the parameters as the event level, so
            // the ActionScript listener can match the reply to its request by code. The call is
            // asynchronous, so this method returns before the listener runs.
            context.dispatchStatusEventAsync(callbackId, parameters);
        }
    }
}
