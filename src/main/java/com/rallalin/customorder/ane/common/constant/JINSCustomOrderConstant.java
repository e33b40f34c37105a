/*
 * Gathers the shared string and number constants for the custom-order code: operation names, JSON
 * field keys, configuration and message keys, payment codes, storage path segments, date and
 * cipher formats, and timeouts. The outer class holds the general values and the operation-name
 * strings. Nested static classes group related values, such as JsonKey for JSON field names and
 * PlistKey for configuration and message entries. StateSet is the one nested type with instance
 * state, an immutable code-and-message pair. The outer class has no instances, since its
 * constructor is private and every member it declares is static.
 */
package com.rallalin.customorder.ane.common.constant;

public final class JINSCustomOrderConstant {

	public static final String EMPTY_STRING = "";

	/**
	 * Built only from compile-time constants, so the whole expression is a constant whose text is
	 * {"resultCode" : 0}, taking the key from JsonKey.RESULT_CODE and the number from
	 * ResultCodeConst.SUCCESS. Code that uses it gets that fixed text when it is built, so a
	 * change to either source constant reaches it only after the using classes are rebuilt too.
	 */
	public static final String BLANK_RESPONSE = "{\"" + JsonKey.RESULT_CODE
			+ "\" : " + ResultCodeConst.SUCCESS + "}";

	/**
	 * Declared as long, so any product that includes it is computed in 64-bit arithmetic: 4096 *
	 * EXPONENTIATION_1024 * EXPONENTIATION_1024 * EXPONENTIATION_1024 gives 4398046511104, where
	 * the same product written with int literals alone would overflow.
	 */
	public static final long EXPONENTIATION_1024 = 1024;

	/**
	 * Holds only the name text; nothing here opens or creates anything.
	 */
	public static final String SQLITE_DB = "jinsPaintSDK-db";

	/**
	 * Both timeouts have the same value, 300000; the unit they stand for is set by whatever API
	 * they are passed to, so keep them in step if one is changed.
	 */
	public static final int CONNECTION_TIMEOUT = 300000;

	public static final int SOCKET_TIMEOUT = 300000;

	/**
	 * These price values are plain int values with no fractional part, so any arithmetic on them
	 * is whole-number arithmetic.
	 */
	public static final int PRICE_BORDER_COD_COMMISSION = 10000;

	public static final int PRICE_COD_COMMISSION = 324;
	
	public static final int PRICE_ZERO_YEN = 0;

	/**
	 * Only the file name is held here, with no directory part.
	 */
	public static final String XCODE_PLIST_FILE_NAME = "AppConf.plist";

	/**
	 * A standard Java Cipher transformation string: AES in CBC mode with PKCS5 padding. CBC mode
	 * means the cipher needs a 16-byte initialization vector when it is initialized, and the
	 * padding means the output length is always rounded up to a whole 16-byte block.
	 */
	public static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";

	/**
	 * As a SimpleDateFormat pattern this gives 14 digits with no separators, so strings built from
	 * it sort in time order when compared as text.
	 */
	public static final String DATE_FORMAT_FOR_FILE_PATH = "yyyyMMddHHmmss";

	/**
	 * The Z is a quoted literal, so a formatter using this pattern does not convert the time
	 * itself; the formatter's time zone must be set to UTC for the trailing Z to be accurate.
	 */
	public static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Each METHODNAME value is the exact literal text of an operation name, and spelling and case
	 * are part of the value, so keep each string exactly as it stands.
	 */
	public static final String METHODNAME_GET_VALIDATION_RULES = "getValidationRules";

	public static final String METHODNAME_GET_PRICE = "getPrice";

	public static final String METHODNAME_GET_ADDRESS = "getAddress";

	public static final String METHODNAME_GET_LENS_OPTIONS = "getLensOptions";

	public static final String METHODNAME_GET_APLICATION_VERSION = "getAplicationVersion";

	public static final String METHODNAME_GET_MODELS = "getModels";

	public static final String METHODNAME_GET_PRODUCTS = "getProducts";

	public static final String METHODNAME_GET_PRODUCTS_STOCK = "getProductsStock";

	public static final String METHODNAME_GET_PATTERNS = "getPatterns";

	public static final String METHODNAME_GET_STAMPS = "getStamps";

	public static final String METHODNAME_GET_PS_GROUPS = "getPsGroups";

	public static final String METHODNAME_GET_PS_VALIDATIONS = "getPatternStampValidations";

	public static final String METHODNAME_GET_SUNGLASSES_MODELS = "getSunglassesModels";

	public static final String METHODNAME_GET_SUNGLASSES_PRODUCTS_STOCK = "getSunglassesProductsStock";

	public static final String METHODNAME_GET_SUNGLASSES_PATTERNS = "getSunglassesPatterns";

	public static final String METHODNAME_GET_SUNGLASSES_STAMPS = "getSunglassesStamps";

	public static final String METHODNAME_GET_SUNGLASSES_PS_GROUPS = "getSunglassesPsGroups";

	public static final String METHODNAME_GET_SUNGLASSES_PS_VALIDATIONS = "getSunglassesPatternStampValidations";

	public static final String METHODNAME_SAVE_ORDERS = "saveOrders";

	public static final String METHODNAME_UPDATE_ORDERS = "updateOrders";

	public static final String METHODNAME_DELETE_ORDERS = "deleteOrers";

	public static final String METHODNAME_GET_ORDERS = "getOrders";

	public static final String METHODNAME_GET_PURCHASES = "getPurchases";

	public static final String METHODNAME_GET_PURCHASES_DETAIL = "getPurchasesDetail";

	public static final String METHODNAME_DELETE_PURCHASES = "deletePurchases";

	public static final String METHODNAME_GET_SETTLEMENTS_URL = "getSettlementsUrl";

	public static final String METHODNAME_GET_SUNGLASSES = "getSunglasses";

	public static final String METHODNAME_SAVE_DESIGNS_FOR_ORDERS = "saveDesignForOrders";

	public static final String METHODNAME_SAVE_DESIGNS_FOR_GALLERIES = "saveDesignForGalleries";

	public static final String METHODNAME_SAVE_DESIGNS_FOR_SNS = "saveDesignForSns";

	public static final String METHODNAME_GET_MY_DESIGNS = "getMyDesigns";

	public static final String METHODNAME_DELETE_MY_DESIGNS = "deleteMyDesigns";

	public static final String METHODNAME_SAVE_MY_DESIGNS = "saveMyDesigns";

	public static final String METHODNAME_UPDATE_MY_DESIGNS = "updateMyDesigns";

	public static final String METHODNAME_GET_GALLERIES = "getGalleries";

	public static final String METHODNAME_DELETE_GALLERIES = "deleteGalleries";

	public static final String METHODNAME_GET_CREDENTIALS = "getCredentials";

	public static final String METHODNAME_GET_CATEGORIES = "getCategories";

	public static final String METHODNAME_GET_USER = "getUser";

	public static final String METHODNAME_SAVE_USER = "saveUser";

	public static final String METHODNAME_GET_STATIC_CONTENTS = "getStaticContents";

	public static final String METHODNAME_SAVE_MY_FAVORITE_GALLERY = "saveMyFavoriteGallery";

	public static final String METHODNAME_DELETE_MY_FAVORITE_GALLERY = "deleteMyFavriteGallery";

	/**
	 * Field names for JSON objects; each value is the exact key text, so changing a value renames
	 * the field itself.
	 */
	public static class JsonKey {

		public static final String ACCESS_KEY_ID = "accessKeyId";

		public static final String SECRET_ACCESS_KEY = "secretAccessKey";

		public static final String SESSION_TOKEN = "sessionToken";

		public static final String UUID = "uuid";

		public static final String DEVICE = "device";

		public static final String EXPIRATION = "expiration";

		public static final String CONTENTS_ROOT_PATH = "contentsRootPath";

		public static final String APLICATION_VERSION = "aplicationVersion";

		public static final String ERROR = "error";

		public static final String PRODUCTS = "products";

		public static final String SUNGLASSES = "sunglasses";

		public static final String MODELS = "models";

		public static final String SUNGLASSES_MODELS = "sunglassesModels";

		public static final String ORDER = "order";

		public static final String PURCHASE = "purchase";

		public static final String PRODUCT = "product";

		public static final String SUNGLASS = "sunglass";

		public static final String CREDENTIAL = "credential";

		public static final String MODEL = "model";

		public static final String SUNGLASSES_MODEL = "sunglassesModel";

		public static final String SETTLEMENTS_URL = "settlementsUrl";

		/**
		 * Same text as ResultCodeConst.PARAM_NAME.
		 */
		public static final String RESULT_CODE = "resultCode";

		public static final String ERROR_CODE = "errorCode";

		public static final String MESSAGE = "message";

		public static final String INCLUDE_FILES = "includeFiles";

		public static final String ORDER_ID = "orderId";
		
		public static final String PURCHASE_ID = "purchaseId";

		/**
		 * These names are kept as they stand rather than expanded.
		 */
		public static final String SHIN_PUBLIC_STA_DATE = "shinPublicStaDate";

		public static final String SHIN_PUBLIC_END_DATE = "shinPublicEndDate";

		public static final String PARTITION_ID = "partitionId";

		public static final String TIMESTAMP = "timestamp";

		public static final String DATA = "data";

		public static final String PAYMENT = "payment";

		public static final String MY_DESIGN_ID = "myDesignId";

		/**
		 * The numbered image keys run from 1 to 7 in each group, and each URL group has a matching
		 * PATH group with the same numbering.
		 */
		public static final String TEXTURE_IMAGE_URL = "textureImageUrl";

		public static final String DESIGN_IMAGE1_URL = "designImage1Url";

		public static final String DESIGN_IMAGE2_URL = "designImage2Url";

		public static final String DESIGN_IMAGE3_URL = "designImage3Url";

		public static final String DESIGN_IMAGE4_URL = "designImage4Url";

		public static final String DESIGN_IMAGE5_URL = "designImage5Url";

		public static final String DESIGN_IMAGE6_URL = "designImage6Url";

		public static final String DESIGN_IMAGE7_URL = "designImage7Url";

		public static final String MODEL_DATA_URL = "modelDataUrl";

		public static final String MY_DESIGN_IMAGE1_URL = "myDesignImage1Url";

		public static final String MY_DESIGN_IMAGE2_URL = "myDesignImage2Url";

		public static final String MY_DESIGN_IMAGE3_URL = "myDesignImage3Url";

		public static final String MY_DESIGN_IMAGE4_URL = "myDesignImage4Url";

		public static final String MY_DESIGN_IMAGE5_URL = "myDesignImage5Url";

		public static final String MY_DESIGN_IMAGE6_URL = "myDesignImage6Url";

		public static final String MY_DESIGN_IMAGE7_URL = "myDesignImage7Url";

		public static final String MY_DESIGN_IMAGE1_PATH = "myDesignImage1Path";

		public static final String MY_DESIGN_IMAGE2_PATH = "myDesignImage2Path";

		public static final String MY_DESIGN_IMAGE3_PATH = "myDesignImage3Path";

		public static final String MY_DESIGN_IMAGE4_PATH = "myDesignImage4Path";

		public static final String MY_DESIGN_IMAGE5_PATH = "myDesignImage5Path";

		public static final String MY_DESIGN_IMAGE6_PATH = "myDesignImage6Path";

		public static final String MY_DESIGN_IMAGE7_PATH = "myDesignImage7Path";

		public static final String GALLERY_IMAGE1_URL = "galleryImage1Url";

		public static final String GALLERY_IMAGE2_URL = "galleryImage2Url";

		public static final String GALLERY_IMAGE3_URL = "galleryImage3Url";

		public static final String GALLERY_IMAGE4_URL = "galleryImage4Url";

		public static final String GALLERY_IMAGE5_URL = "galleryImage5Url";

		public static final String GALLERY_IMAGE6_URL = "galleryImage6Url";

		public static final String GALLERY_IMAGE7_URL = "galleryImage7Url";

		/**
		 * Unlike the other keys, this value begins with a digit and does not share the text of its
		 * URL counterpart, MODEL_DATA_URL.
		 */
		public static final String MODEL_DATA_PATH = "3dmodelDataPath";

		public static final String IRO_CD1 = "iroCd1";

		public static final String DESIGN_IMAGE1_PATH = "designImage1Path";

		public static final String DESIGN_IMAGE2_PATH = "designImage2Path";

		public static final String DESIGN_IMAGE3_PATH = "designImage3Path";

		public static final String DESIGN_IMAGE4_PATH = "designImage4Path";

		public static final String DESIGN_IMAGE5_PATH = "designImage5Path";

		public static final String DESIGN_IMAGE6_PATH = "designImage6Path";

		public static final String DESIGN_IMAGE7_PATH = "designImage7Path";

		public static final String ZIP_CODE1 = "zipCode1";

		public static final String ZIP_CODE2 = "zipCode2";

		public static final String KATA_CDS = "kataCds";

		public static final String VALIDATION_MESSAGE = "validationMessage";

		public static final String SORT_KEY_1 = "sortKey1";

		public static final String NEXT_KEY = "nextKey";

		public static final String LIMIT = "limit";

		public static final String TEXTURE_IMAGE_PATH = "textureImagePath";

		/**
		 * The value has a capital G, sunGlassFlag, which differs from the constant name's
		 * spelling.
		 */
		public static final String SUNGLASS_FLAG = "sunGlassFlag";
		
		/**
		 * These price-breakdown keys sit next to each other but are independent strings; nothing
		 * here ties them together or relates their values.
		 */
		public static final String TOTAL_PRICE = "totalPrice";
		
		public static final String TOTAL_TAX = "totalTax";
		
		public static final String POSTAGE = "postage";
		
		public static final String COMMISSION = "commission";
		
		public static final String TOTAL_PRICE_INCLUDING_TAX = "totalPriceIncludingTax";

		public static final String MY_DESIGN = "myDesign";

		public static final String DESIGN_TAG = "designTag";

		public static final String PATTERN_IDS = "patternIds";

		public static final String STAMP_IDS = "stampIds";

		public static final String KATA_CD = "kataCd";

		public static final String GALLERY_ID = "galleryId";

		public static final String GALLERY = "gallery";

		public static final String CONTENT_TYPE = "contentType";

		public static final String DOWNLOADS = "downloads";

		public static final String USER_NAME = "userName";

		public static final String UPDATED_AT = "updatedAt";

		public static final String USER_IMAGE_URL = "userImageUrl";

		public static final String USER = "user";

		public static final String SKU = "sku";

	}

	/**
	 * Named ints covering 0 through 6, declared out of numeric order; each holds exactly the
	 * number its name spells.
	 */
	public static class IndexNumer {

		public static final int FIVE = 5;

		public static final int FOUR = 4;

		public static final int SIX = 6;

		public static final int ONE = 1;

		public static final int TWO = 2;

		public static final int THREE = 3;

		public static final int ZERO = 0;

	}

	/**
	 * Keys are dotted paths such as bucket.contents; messages follow message.<operation>.error,
	 * with the shared ones under message.common.
	 */
	public static class PlistKey {

		/**
		 * Same text as JsonKey.SETTLEMENTS_URL, kept as a separate constant.
		 */
		public static final String SETTLEMENTS_URL = "settlementsUrl";

		/**
		 * The four bucket keys differ only in their last segment: contents, public, gallery and
		 * mydesign.
		 */
		public static final String S3BUCKET_FOR_STATIC_CONTENTS = "bucket.contents";

		public static final String S3BUCKET_FOR_SNS = "bucket.public";

		public static final String S3BUCKET_FOR_GALLERIES = "bucket.gallery";

		public static final String S3BUCKET_FOR_MY_DESIGN = "bucket.mydesign";

		public static final String STATIC_CONTENTS_FILE_NAME = "staticcontents.file";

		public static final String DOMAIN = "domain";

		public static final String DEBUG_LOGGING = "debugLogging";

		/**
		 * Each operation-specific error key uses the operation name as its middle segment, so
		 * adding an operation means adding a key in the same form.
		 */
		public static final String SYSTEM_ERROR = "message.common.systemError";

		public static final String MESSAGE_OFFLINE = "message.common.offline";

		public static final String MESSAGE_ADD_JOB_QUEUE_FAILURE = "message.common.addJobQueueFailure";

		public static final String MESSAGE_VALIDATION_ERROR = "message.common.validationError";

		public static final String MESSAGE_SIGNATURE_NOT_EQUAL = "message.common.signatureNotEqual";

		public static final String MESSAGE_MULTIPLE_REQUEST = "message.common.multipleRequest";

		public static final String MESSAGE_GET_UUID_ERROR = "message.getUuid.error";

		public static final String MESSAGE_GET_ADDRESS_ERROR = "message.getAddress.error";

		public static final String MESSAGE_GET_VALIDATION_RULES_ERROR = "message.getValidationRules.error";

		public static final String MESSAGE_GET_PRICE_ERROR = "message.getPrice.error";

		public static final String MESSAGE_GET_LENS_OPTIONS_ERROR = "message.getLensOptions.error";

		public static final String MESSAGE_GET_MODELS_ERROR = "message.getModels.error";

		public static final String MESSAGE_GET_PRODUCTS_ERROR = "message.getProducts.error";

		public static final String MESSAGE_GET_PRODUCTS_STOCK_ERROR = "message.getProductsStock.error";

		public static final String MESSAGE_GET_PATTERNS_ERROR = "message.getPatterns.error";

		public static final String MESSAGE_GET_STAMPS_ERROR = "message.getStamps.error";

		public static final String MESSAGE_GET_PS_GROUPS_ERROR = "message.getPsGroups.error";

		public static final String MESSAGE_GET_PATTERN_STAMP_VALIDATIONS_ERROR = "message.getPatternStampValidations.error";

		public static final String MESSAGE_GET_SUNGLASSES_MODELS_ERROR = "message.getSunglassesModels.error";

		public static final String MESSAGE_GET_SUNGLASSES_PRODUCTS_STOCK_ERROR = "message.getSunglassesProductsStock.error";

		public static final String MESSAGE_GET_SUNGLASSES_PATTERNS_ERROR = "message.getSunglassesPatterns.error";

		public static final String MESSAGE_GET_SUNGLASSES_STAMPS_ERROR = "message.getSunglassesStamps.error";

		public static final String MESSAGE_GET_SUNGLASSES_PS_GROUPS_ERROR = "message.getSunglassesPsGroups.error";

		public static final String MESSAGE_GET_SUNGLASSES_PATTERN_STAMP_VALIDATIONS_ERROR = "message.getSunglassesPatternStampValidations.error";

		public static final String MESSAGE_SAVE_ORDERS_ERROR = "message.saveOrders.error";

		public static final String MESSAGE_UPDATE_ORDERS_ERROR = "message.updateOrders.error";

		public static final String MESSAGE_DELETE_ORDERS_ERROR = "message.deleteOrders.error";

		public static final String MESSAGE_GET_ORDERS_ERROR = "message.getOrders.error";

		public static final String MESSAGE_GET_PURCHASES_ERROR = "message.getPurchases.error";

		public static final String MESSAGE_GET_PURCHASES_DETAIL_ERROR = "message.getPurchasesDetail.error";

		public static final String MESSAGE_DELETE_PURCHASES_ERROR = "message.deletePurchases.error";

		public static final String MESSAGE_GET_SETTLEMENTS_URL_ERROR = "message.getSettlementsUrl.error";

		public static final String MESSAGE_GET_SUNGLASSES_ERROR = "message.getSunglasses.error";

		public static final String MESSAGE_GET_APLICATION_VERSION_ERROR = "message.getAplicationVersion.error";

		public static final String MESSAGE_SAVE_DESIGNS_FOR_ORDERS_ERROR = "message.saveDesignsForOrders.error";

		public static final String MESSAGE_SAVE_DESIGNS_FOR_GALLERIES_ERROR = "message.saveDesignsForGalleries.error";

		public static final String MESSAGE_SAVE_DESIGNS_FOR_SNS_ERROR = "message.saveDesignsForSns.error";

		public static final String MESSAGE_GET_MYDESIGNS_ERROR = "message.getMyDesigns.error";

		public static final String MESSAGE_DELETE_MYDESIGNS_ERROR = "message.deleteMyDesigns.error";

		public static final String MESSAGE_SAVE_MYDESIGNS_ERROR = "message.saveMyDesigns.error";

		public static final String MESSAGE_UPDATE_MYDESIGNS_ERROR = "message.updateMyDesigns.error";

		public static final String MESSAGE_GET_GALLERIES_ERROR = "message.getGalleries.error";

		public static final String MESSAGE_DELETE_GALLERIES_ERROR = "message.deleteGalleries.error";

		public static final String MESSAGE_GET_USER_ERROR = "message.getUser.error";

		public static final String MESSAGE_SAVE_USER_ERROR = "message.saveUser.error";

		public static final String MESSAGE_GET_STATIC_CONTENTS_ERROR = "message.getStaticContents.error";
		
		public static final String MESSAGE_SAVE_MY_FAVORITE_GALLERY_ERROR = "message.saveMyFavoriteGallery.error";
		
		public static final String MESSAGE_DELETE_MY_FAVORITE_GALLERY_ERROR = "message.deleteMyFavoriteGallery.error";
		

	}

	/**
	 * Fixed positions 0, 1 and 2 for application id, application key and JSON object, in that
	 * order; the positions are fixed, so reordering them changes which item each name picks out.
	 */
	public static class ParametersIndex {

		public static final int APPLICATION_ID = 0;

		public static final int APPLICATION_KEY = 1;

		public static final int JSON_OBJECT = 2;

	}

	/**
	 * Holds one code and one message. Both fields are final and there are no setters, so a
	 * StateSet never changes after it is built.
	 */
	public static class StateSet {

		private final int code;

		private final String message;

		/**
		 * Stores both arguments as given, with no checks, so message may be null.
		 */
		public StateSet(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

	}

	/**
	 * Codes are two-digit strings declared out of numeric order. Compare them with equals on the
	 * full text, since "1" does not match "01".
	 */
	public static class Payment {

		public static final String CREDIT = "01";

		public static final String COD = "04";

		public static final String PREPAYMENT = "03";

	}

	/**
	 * Each value is a single path segment with no slashes.
	 */
	public static class S3FilePath {

		public static final String MODELS = "model-data";

		public static final String SUNGLASSES_MODELS = "sunglass-model-data";

		public static final String SUNGLASSES = "sunglasses-texture-image";

		public static final String DESIGNS_FOR_ORDERS = "orderdesigns";

		public static final String MY_DESIGNS = "mydesigns";

		/**
		 * This segment is mixed case while the others are lower case; case is part of the value,
		 * so keep it as written.
		 */
		public static final String STATIC_CONTENTS = "JinsStaticContents";

	}

	/**
	 * 15 is binary 1111, so masking with it keeps the low four bits, and shifting right by 4 first
	 * keeps the next four. For example, byte 0xA7 gives (b >> 4) & 15 = 10 and b & 15 = 7, and
	 * this holds even though the signed byte is -89, because the mask drops the extended sign
	 * bits.
	 */
	public static class Bit {

		public static final int SHIFT_FOUR = 4;

		public static final int BIT_FIFTEEN = 15;

	}

	/**
	 * Private, so the outer class cannot be instantiated, and being final it cannot be subclassed
	 * either. The nested classes are static and keep their default public constructors.
	 */
	private JINSCustomOrderConstant() {
	}

}
