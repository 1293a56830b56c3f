/*
 * Holds string names for columns, first as a flat list of shared constants and then again in
 * nested per-entity classes that each copy the subset of names one entity carries. Each nested
 * field is set from the outer field of the same name, so one literal backs every entity that lists
 * that column, and editing an outer literal changes it for all of them at once. The Entities enum
 * lists entity kinds as plain constants, and no code here links it to the nested classes. There
 * are no methods; all state is static String fields read at run time.
 */
package com.meldavo.database.generated;

/**
 * Every field here and in the nested classes is static but not final, so none is a compile-time
 * constant: each reference reads the field at run time, and these names cannot be used as switch
 * case labels or annotation values. A nested class is initialized on its first use and copies each
 * outer value at that moment, so a later assignment to an outer field does not reach a nested copy
 * that was already made.
 */
public class EntityColumns {

	/**
	 * Each value in this flat list is its constant's name lower-cased, for example
	 * MEG_TABLE_IMAGE_FULL_URL holds "meg_table_image_full_url". _ID is listed by all the nested
	 * classes except ANDROID_METADATA, EDGE, SOCIAL_MEDIA and VERSION.
	 */
	public static String _ID = "_id";
	/**
	 * UUID is listed by most nested classes; MAP_ANNOTATION and MODERATOR instead carry keys such
	 * as CONTENTUUID or SESSIONUUID, and ANDROID_METADATA and VERSION carry no key column at all.
	 */
	public static String UUID = "uuid";
	/**
	 * This String field shares its name with the nested class EVENT. In a qualified expression
	 * Java resolves EntityColumns.EVENT to this field rather than to the class, so the nested
	 * class's fields are reached through an import of that class, not by writing
	 * EntityColumns.EVENT.X.
	 */
	public static String EVENT = "event";
	public static String TITLE = "title";
	/**
	 * ACCESS appears in most content entities, including BOOTH, DOCUMENT, LOCATION, NODE, PERSON,
	 * SESSION and SHORTEST_PATH, but not in EDGE, MODERATOR, SOCIAL_MEDIA, TRACK or the news
	 * classes.
	 */
	public static String ACCESS = "access";
	public static String FIRST_LETTER = "first_letter";
	/**
	 * ROW_TOP and ROW_BOTTOM travel together in BOOTH, DOCUMENT, PERSON, PRODUCT,
	 * PRODUCT_CATEGORY, SESSION and LOCATION; only LOCATION also lists ROW_MIDDLE.
	 */
	public static String ROW_TOP = "row_top";
	public static String ROW_BOTTOM = "row_bottom";
	/**
	 * PARENT_UUID, listed by LOCATION and PRODUCT_CATEGORY, is a different column from PARENT,
	 * which only SESSION lists; the two strings differ and are not interchangeable.
	 */
	public static String PARENT_UUID = "parent_uuid";
	public static String EXTERNAL_ID = "external_id";
	/**
	 * TIMESTAMP is listed by BOOTH, DOCUMENT, PERSON, PRODUCT and SESSION.
	 */
	public static String TIMESTAMP = "timestamp";
	public static String TITLE_SECONDARY = "title_secondary";
	public static String DETAIL_IMAGE = "detail_image";
	/**
	 * Each *_FULL_URL name is its base name with "_full_url" appended, for example "detail_image"
	 * and "detail_image_full_url"; they are two separate columns, and an entity may list the base,
	 * the full-URL form or both.
	 */
	public static String DETAIL_IMAGE_FULL_URL = "detail_image_full_url";
	public static String DESCRIPTION = "description";
	public static String DESCRIPTION_SECONDARY = "description_secondary";
	public static String MY_PLAN = "my_plan";
	public static String LOCATION_TITLE = "location_title";
	public static String RECOMMENDED = "recommended";
	public static String IS_NEW = "is_new";
	public static String PREMIUM = "premium";
	/**
	 * Shares its name with the nested class BOOTH, so EntityColumns.BOOTH in an expression is this
	 * string "booth", which BOOTH_LOCATION and PRODUCT copy as a column, not the nested class.
	 */
	public static String BOOTH = "booth";
	public static String DOCUMENTS = "documents";
	public static String SHARING_CONTENT = "sharing_content";
	/**
	 * PRODUCTCATEGORIES has no underscore and is listed by BOOTH and PRODUCT; BOOTH also lists
	 * FIRST_PRODUCT_CATEGORY, a separate column.
	 */
	public static String PRODUCTCATEGORIES = "productcategories";
	/**
	 * The MEG_* image names come in families: a base name, a _FULL_URL form and, for some, a
	 * _FILE_SIZE form. Which members an entity lists varies, for example BRAND lists all three
	 * forms for its images while PRODUCT lists only base and full URL.
	 */
	public static String MEG_TABLE_IMAGE = "meg_table_image";
	public static String MEG_BASIC_DETAIL_IMAGE = "meg_basic_detail_image";
	public static String MEG_DETAIL_IMAGE = "meg_detail_image";
	public static String MEG_FULL_IMAGE = "meg_full_image";
	public static String MEG_TABLE_IMAGE_FULL_URL = "meg_table_image_full_url";
	public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
	public static String MEG_DETAIL_IMAGE_FULL_URL = "meg_detail_image_full_url";
	public static String MEG_FULL_IMAGE_FULL_URL = "meg_full_image_full_url";
	public static String POSITION = "position";
	public static String COMPANY = "company";
	public static String FIRST_NAME = "first_name";
	public static String LAST_NAME = "last_name";
	public static String FULL_NAME = "full_name";
	public static String CONTACT_DETAILS = "contact_details";
	public static String SURVEY_LINK = "survey_link";
	/**
	 * ISMODERATOR, listed only by PERSON, is the string "ismoderator"; it is unrelated to
	 * MODERATOR ("moderator"), which SESSION lists.
	 */
	public static String ISMODERATOR = "ismoderator";
	public static String MEG_THUMB_IMAGE = "meg_thumb_image";
	public static String MEG_THUMB_IMAGE_FULL_URL = "meg_thumb_image_full_url";
	/**
	 * *_FILE_SIZE names append "_file_size" to the image base name; among the nested classes only
	 * BRAND lists them for MEG images, while SURVEY lists ORIGINAL_FILE_SIZE.
	 */
	public static String MEG_THUMB_IMAGE_FILE_SIZE = "meg_thumb_image_file_size";
	public static String MEG_HORIZONTAL_IMAGE = "meg_horizontal_image";
	public static String MEG_HORIZONTAL_IMAGE_FULL_URL = "meg_horizontal_image_full_url";
	public static String MEG_HORIZONTAL_IMAGE_FILE_SIZE = "meg_horizontal_image_file_size";
	/**
	 * TRACK_UUID and TRACK_TITLE are listed together by BOOTH and SESSION.
	 */
	public static String TRACK_UUID = "track_uuid";
	public static String TRACK_TITLE = "track_title";
	/**
	 * DISTANCE is listed only by EDGE, next to NODE_A and NODE_B.
	 */
	public static String DISTANCE = "distance";
	/**
	 * PARENT is listed only by SESSION; see PARENT_UUID for the separate column used by LOCATION
	 * and PRODUCT_CATEGORY.
	 */
	public static String PARENT = "parent";
	public static String SPONSORED_BY = "sponsored_by";
	/**
	 * RECOMMENDATION_PRIORITY, BOOTH_NUMBER and TOP_SPONSOR are listed by BOOTH; BOOTH_LOCATION
	 * also lists BOOTH_NUMBER.
	 */
	public static String RECOMMENDATION_PRIORITY = "recommendation_priority";
	public static String BOOTH_NUMBER = "booth_number";
	public static String TOP_SPONSOR = "top_sponsor";
	public static String FIRST_PRODUCT_CATEGORY = "first_product_category";
	public static String CATEGORY = "category";
	public static String BOOTHS = "booths";
	public static String PRODUCTS = "products";
	/**
	 * SESSION_TYPE ("session_type") is a separate column from TYPE ("type"); SESSION lists both.
	 */
	public static String SESSION_TYPE = "session_type";
	public static String EVENT_NEWS_UUID = "event_news_uuid";
	/**
	 * FILE_URL, FILE_TYPE and FILE_SIZE carry underscores and are listed only by
	 * EVENT_NEWS_ENCLOSURES; DOCUMENT lists FILETYPE ("filetype") and FILE_FULL_URL instead, so
	 * the underscored and joined forms name different columns.
	 */
	public static String FILE_URL = "file_url";
	public static String FILE_TYPE = "file_type";
	public static String FILE_SIZE = "file_size";
	/**
	 * SESSIONUUID has no underscore and is listed only by MODERATOR, together with PERSON and
	 * CATEGORY.
	 */
	public static String SESSIONUUID = "sessionuuid";
	/**
	 * Shares its name with the nested class PERSON; EntityColumns.PERSON in an expression resolves
	 * to this string, which MODERATOR copies as a column.
	 */
	public static String PERSON = "person";
	/**
	 * SOURCE, DESTINATION, WEIGHT and EDGES are listed only by SHORTEST_PATH.
	 */
	public static String DESTINATION = "destination";
	public static String SOURCE = "source";
	public static String WEIGHT = "weight";
	public static String EDGES = "edges";
	/**
	 * BOOTHUUID, CONTENTUUID and LOCATIONUUID are joined without underscores and are listed only
	 * by MAP_ANNOTATION; LOCATIONUUID ("locationuuid") is a different string from LOCATION_UUID
	 * ("location_uuid"), which NODE lists.
	 */
	public static String BOOTHUUID = "boothuuid";
	public static String CONTENTUUID = "contentuuid";
	/**
	 * RAWX, RAWY, RAWWIDTH and RAWHEIGHT are listed only by MAP_ANNOTATION.
	 */
	public static String RAWX = "rawx";
	public static String RAWY = "rawy";
	public static String RAWWIDTH = "rawwidth";
	public static String RAWHEIGHT = "rawheight";
	public static String LOCATIONUUID = "locationuuid";
	/**
	 * MAP_LOCATION, CLICKABLE and MEGLINK are listed only by ANNOTATION.
	 */
	public static String MAP_LOCATION = "map_location";
	public static String CLICKABLE = "clickable";
	public static String MEGLINK = "meglink";
	/**
	 * CENTROID, SVG_PATH and BOUNDING_BOX each have a *_NORMALIZED twin below that ends in
	 * "_normalized"; ANNOTATION lists all six, while LOCATION lists BOUNDING_BOX alone.
	 */
	public static String CENTROID = "centroid";
	public static String SVG_PATH = "svg_path";
	public static String BOUNDING_BOX = "bounding_box";
	public static String CENTROID_NORMALIZED = "centroid_normalized";
	public static String SVG_PATH_NORMALIZED = "svg_path_normalized";
	public static String BOUNDING_BOX_NORMALIZED = "bounding_box_normalized";
	public static String CONTACT_PERSON = "contact_person";
	public static String BOOTH_TIPS = "booth_tips";
	/**
	 * NODE_TYPE is listed only by NODE and is distinct from TYPE, SESSION_TYPE, ENTITY_TYPE,
	 * FILE_TYPE and FILETYPE.
	 */
	public static String NODE_TYPE = "node_type";
	/**
	 * Holds "x"; with Y below it is listed only by NODE, which also lists X_NORMALIZED and
	 * Y_NORMALIZED.
	 */
	public static String X = "x";
	public static String Y = "y";
	/**
	 * NODE_A and NODE_B are listed only by EDGE.
	 */
	public static String NODE_A = "node_a";
	public static String NODE_B = "node_b";
	/**
	 * Shares its name with the nested class ANNOTATION; in an expression EntityColumns.ANNOTATION
	 * is this string, which BOOTH_LOCATION and LOCATION copy as a column.
	 */
	public static String ANNOTATION = "annotation";
	/**
	 * LOCATION_UUID and ANNOTATION_UUID, both with underscores, are listed only by NODE.
	 */
	public static String LOCATION_UUID = "location_uuid";
	public static String LABEL = "label";
	public static String ANNOTATION_UUID = "annotation_uuid";
	public static String X_NORMALIZED = "x_normalized";
	public static String Y_NORMALIZED = "y_normalized";
	/**
	 * ICON and ICON_URL are listed only by MORE_TAB.
	 */
	public static String ICON = "icon";
	public static String ICON_URL = "icon_url";
	/**
	 * TYPE ("type") is listed by BOOTH, MORE_TAB and SESSION; it is a separate string from every
	 * *_TYPE name here.
	 */
	public static String TYPE = "type";
	public static String VALUE = "value";
	/**
	 * PHONE, EMAIL and WEBSITE are listed by both CONTACT_DETAIL and MORE_TAB.
	 */
	public static String PHONE = "phone";
	public static String EMAIL = "email";
	public static String WEBSITE = "website";
	/**
	 * UPPER, LOWER, UPPER_SHORT and LOWER_SHORT are listed only by LOCATION.
	 */
	public static String UPPER = "upper";
	public static String LOWER = "lower";
	public static String UPPER_SHORT = "upper_short";
	public static String LOWER_SHORT = "lower_short";
	public static String ROW_MIDDLE = "row_middle";
	/**
	 * DETAIL_TITLE, DISPLAY_AS_MAP, MAP_WIDTH, MAP_HEIGHT, MAPFLOOR and FLOOR_LABEL are listed
	 * only by LOCATION; MAPFLOOR has no underscore while FLOOR_LABEL has one.
	 */
	public static String DETAIL_TITLE = "detail_title";
	public static String DISPLAY_AS_MAP = "display_as_map";
	public static String MAP_WIDTH = "map_width";
	public static String MAP_HEIGHT = "map_height";
	public static String MAPFLOOR = "mapfloor";
	public static String FLOOR_LABEL = "floor_label";
	/**
	 * MAP_ORIGINAL, MAP_URL and MEG_BB10_IMAGE each have a _FULL_URL form, and MAP_ORIGINAL and
	 * MEG_BB10_IMAGE also have a _FULL_URL_BINARY form further down; all of these are listed only
	 * by LOCATION.
	 */
	public static String MAP_ORIGINAL = "map_original";
	public static String MAP_URL = "map_url";
	public static String MEG_BB10_IMAGE = "meg_bb10_image";
	public static String MAP_ORIGINAL_FULL_URL = "map_original_full_url";
	public static String MAP_URL_FULL_URL = "map_url_full_url";
	public static String MEG_BB10_IMAGE_FULL_URL = "meg_bb10_image_full_url";
	/**
	 * The nine DEFAULT_* names form a grid of three states (plain, highlighted, selected) by three
	 * properties (background colour, border colour, border width); LOCATION lists all nine.
	 */
	public static String DEFAULT_BACKGROUND_COLOR_RGBA = "default_background_color_rgba";
	public static String DEFAULT_BORDER_COLOR_RGBA = "default_border_color_rgba";
	public static String DEFAULT_BORDER_WIDTH = "default_border_width";
	public static String DEFAULT_HIGHLIGHTED_BACKGROUND_COLOR_RGBA = "default_highlighted_background_color_rgba";
	public static String DEFAULT_HIGHLIGHTED_BORDER_COLOR_RGBA = "default_highlighted_border_color_rgba";
	public static String DEFAULT_HIGHLIGHTED_BORDER_WIDTH = "default_highlighted_border_width";
	public static String DEFAULT_SELECTED_BACKGROUND_COLOR_RGBA = "default_selected_background_color_rgba";
	public static String DEFAULT_SELECTED_BORDER_COLOR_RGBA = "default_selected_border_color_rgba";
	public static String DEFAULT_SELECTED_BORDER_WIDTH = "default_selected_border_width";
	/**
	 * Each *_BINARY name appends "_binary" to a _FULL_URL name, for example
	 * "map_original_full_url_binary"; both are listed only by LOCATION.
	 */
	public static String MAP_ORIGINAL_FULL_URL_BINARY = "map_original_full_url_binary";
	public static String MEG_BB10_IMAGE_FULL_URL_BINARY = "meg_bb10_image_full_url_binary";
	/**
	 * ENTITY_TYPE, ITEMS and HIGHLIGHT_ON_MAPS are listed only by LISTS.
	 */
	public static String ENTITY_TYPE = "entity_type";
	public static String ITEMS = "items";
	public static String HIGHLIGHT_ON_MAPS = "highlight_on_maps";
	/**
	 * MODERATOR_TITLES is listed by SESSION next to MODERATOR.
	 */
	public static String MODERATOR_TITLES = "moderator_titles";
	/**
	 * Shares its name with the nested class VERSION; in an expression EntityColumns.VERSION
	 * resolves to this string, which is why the nested class's own VERSION field can be set from
	 * it.
	 */
	public static String VERSION = "version";
	public static String LANGUAGE = "language";
	/**
	 * START_TIME_EPOCH and END_TIME_EPOCH are listed by both EVENT and SESSION.
	 */
	public static String START_TIME_EPOCH = "start_time_epoch";
	public static String END_TIME_EPOCH = "end_time_epoch";
	/**
	 * ENCLOSURE_URL and READ are listed only by EVENT_NEWS.
	 */
	public static String ENCLOSURE_URL = "enclosure_url";
	public static String READ = "read";
	/**
	 * SHORT_TITLE, TRACK_ORDER and COLOR are listed only by TRACK.
	 */
	public static String SHORT_TITLE = "short_title";
	public static String TRACK_ORDER = "track_order";
	public static String COLOR = "color";
	/**
	 * ITEM_ORDER ("item_order") is listed by MORE_TAB; SOCIAL_MEDIA lists ITEMORDER ("itemorder"),
	 * a different string.
	 */
	public static String ITEM_ORDER = "item_order";
	public static String LINK = "link";
	public static String SUMMARY = "summary";
	public static String NAME = "name";
	/**
	 * LOCALE is the only name that ANDROID_METADATA lists; EVENT lists LANGUAGE and
	 * LANGUAGE_SECONDARY instead.
	 */
	public static String LOCALE = "locale";
	public static String LANGUAGE_SECONDARY = "language_secondary";
	public static String TIME_ZONE = "time_zone";
	/**
	 * DOCUMENT_OVERVIEW, DOCUMENT_TIPS, SESSION_TIPS, BOOTH_TIPS and PEOPLE are listed only by
	 * EVENT.
	 */
	public static String DOCUMENT_OVERVIEW = "document_overview";
	public static String DOCUMENT_TIPS = "document_tips";
	public static String SESSION_TIPS = "session_tips";
	public static String PEOPLE = "people";
	public static String IMAGE = "image";
	public static String IMAGE_FULL_URL = "image_full_url";
	/**
	 * VOTING_LINK is listed only by SESSION, together with SURVEY_LINK, QUESTION_LINK and
	 * STREAMING_LINK.
	 */
	public static String VOTING_LINK = "voting_link";
	/**
	 * ORIGINAL and its _FULL_URL and _FILE_SIZE forms are listed only by SURVEY.
	 */
	public static String ORIGINAL = "original";
	public static String FILE_FULL_URL = "file_full_url";
	/**
	 * FILETYPE, DISPLAYFILTER, FILE and FILE_FULL_URL are listed by DOCUMENT; see FILE_TYPE above
	 * for the separate underscored column.
	 */
	public static String FILETYPE = "filetype";
	public static String DISPLAYFILTER = "displayfilter";
	/**
	 * ITEMORDER is listed only by SOCIAL_MEDIA; see ITEM_ORDER for MORE_TAB.
	 */
	public static String ITEMORDER = "itemorder";
	public static String FILE = "file";
	public static String ORIGINAL_FULL_URL = "original_full_url";
	public static String ORIGINAL_FILE_SIZE = "original_file_size";
	/**
	 * The FIRST_PAGE_* and LAST_PAGE_* names are listed only by SURVEY.
	 */
	public static String FIRST_PAGE_HTML = "first_page_html";
	public static String FIRST_PAGE_BUTTON_TEXT = "first_page_button_text";
	public static String LAST_PAGE_HTML = "last_page_html";
	public static String LAST_PAGE_BUTTON_TEXT = "last_page_button_text";
	public static String LAST_PAGE_BUTTON_TARGET = "last_page_button_target";
	/**
	 * MAP_UUID is listed only by MAP_ANNOTATION.
	 */
	public static String MAP_UUID = "map_uuid";
	public static String RECURRING_SESSION = "recurring_session";
	public static String QUESTION_LINK = "question_link";
	public static String STREAMING_LINK = "streaming_link";
	/**
	 * The KM_* names are split between two entities: SESSION lists KM_DOZENT, KM_ART and
	 * KM_THEMENSCHWERPUNKT, while EVENT lists KM_JAHR and KM_VERANSTALTUNGSNUMMER.
	 */
	public static String KM_DOZENT = "km_dozent";
	public static String KM_ART = "km_art";
	public static String KM_THEMENSCHWERPUNKT = "km_themenschwerpunkt";
	/**
	 * DISPLAYDATE and IMAGE_URL are listed only by EVENT_NEWS.
	 */
	public static String DISPLAYDATE = "displaydate";
	public static String IMAGE_URL = "image_url";
	public static String KM_JAHR = "km_jahr";
	public static String KM_VERANSTALTUNGSNUMMER = "km_veranstaltungsnummer";
	/**
	 * MEG_DEFAULT_IMAGE and its _FULL_URL and _FILE_SIZE forms are listed only by BRAND.
	 */
	public static String MEG_DEFAULT_IMAGE = "meg_default_image";
	public static String MEG_DEFAULT_IMAGE_FULL_URL = "meg_default_image_full_url";
	public static String MEG_DEFAULT_IMAGE_FILE_SIZE = "meg_default_image_file_size";
	/**
	 * ADDRESS, CITY, COUNTRY and ZIP are listed only by CONTACT_DETAIL.
	 */
	public static String ADDRESS = "address";
	public static String BRANDS = "brands";
	public static String CITY = "city";
	public static String COUNTRY = "country";
	/**
	 * Shares its name with the nested class LOCATION; EntityColumns.LOCATION in an expression is
	 * this string, which several entities copy as a column.
	 */
	public static String LOCATION = "location";
	public static String MEG_BASIC_DETAIL_IMAGE_FILE_SIZE = "meg_basic_detail_image_file_size";
	public static String MEG_TABLE_IMAGE_FILE_SIZE = "meg_table_image_file_size";
	/**
	 * Shares its name with the nested class MODERATOR, so EntityColumns.MODERATOR in an expression
	 * is this string, the one SESSION copies.
	 */
	public static String MODERATOR = "moderator";
	/**
	 * The PORTRAIT_* names are listed only by BOOTH.
	 */
	public static String PORTRAIT_IMAGE_FULL_URL = "portrait_image_full_url";
	public static String PORTRAIT_SUMMARY = "portrait_summary";
	public static String PORTRAIT_TEXT = "portrait_text";
	public static String PUB_DATE = "pub_date";
	public static String SHORT_NAME = "short_name";
	/**
	 * SURVEY_DATA is listed only by SURVEY.
	 */
	public static String SURVEY_DATA = "survey_data";
	public static String ZIP = "zip";


	/**
	 * Lists a single name, LOCALE, and no _ID or UUID key.
	 */
	public static class ANDROID_METADATA {


		/**
		 * Copies the outer LOCALE value when this nested class initializes.
		 */
		public static String LOCALE = EntityColumns.LOCALE;
	}

	/**
	 * Groups shape names: raw CENTROID, SVG_PATH and BOUNDING_BOX plus their _NORMALIZED twins,
	 * along with link and clickability names. Because the outer class has a String field
	 * ANNOTATION, code outside reaches these fields by importing this class, since
	 * EntityColumns.ANNOTATION.X resolves ANNOTATION as that field.
	 */
	public static class ANNOTATION {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String LABEL = EntityColumns.LABEL;

		public static String MAP_LOCATION = EntityColumns.MAP_LOCATION;
		public static String LOCATION = EntityColumns.LOCATION;
		public static String CLICKABLE = EntityColumns.CLICKABLE;
		public static String MEGLINK = EntityColumns.MEGLINK;

		public static String CENTROID = EntityColumns.CENTROID;
		public static String SVG_PATH = EntityColumns.SVG_PATH;
		public static String BOUNDING_BOX = EntityColumns.BOUNDING_BOX;

		public static String CENTROID_NORMALIZED = EntityColumns.CENTROID_NORMALIZED;
		public static String SVG_PATH_NORMALIZED = EntityColumns.SVG_PATH_NORMALIZED;
		public static String BOUNDING_BOX_NORMALIZED =
				EntityColumns.BOUNDING_BOX_NORMALIZED;
	}

	/**
	 * BOOTH's column set. It mixes list-display names (FIRST_LETTER, ROW_TOP, ROW_BOTTOM) with
	 * image, track and portrait names. The outer String field BOOTH takes precedence in qualified
	 * expressions, so reach this class through an import.
	 */
	public static class BOOTH {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String CONTACT_PERSON = EntityColumns.CONTACT_PERSON;
		public static String LOCATION = EntityColumns.LOCATION;
		public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
		public static String TYPE = EntityColumns.TYPE;
		public static String TRACK_UUID = EntityColumns.TRACK_UUID;
		public static String TRACK_TITLE = EntityColumns.TRACK_TITLE;
		public static String DOCUMENTS = EntityColumns.DOCUMENTS;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String RECOMMENDED = EntityColumns.RECOMMENDED;
		public static String RECOMMENDATION_PRIORITY = EntityColumns.RECOMMENDATION_PRIORITY;
		public static String BOOTH_NUMBER = EntityColumns.BOOTH_NUMBER;
		public static String TOP_SPONSOR = EntityColumns.TOP_SPONSOR;
		public static String BRANDS = EntityColumns.BRANDS;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;


		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
		public static String PRODUCTCATEGORIES = EntityColumns.PRODUCTCATEGORIES;
		/**
		 * FIRST_PRODUCT_CATEGORY sits next to PRODUCTCATEGORIES as a separate column.
		 */
		public static String FIRST_PRODUCT_CATEGORY =
				EntityColumns.FIRST_PRODUCT_CATEGORY;
		public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
		public static String TIMESTAMP = EntityColumns.TIMESTAMP;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_DETAIL_IMAGE = EntityColumns.MEG_DETAIL_IMAGE;
		public static String MEG_TABLE_IMAGE_FULL_URL = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
		public static String PORTRAIT_IMAGE_FULL_URL = EntityColumns.PORTRAIT_IMAGE_FULL_URL;
		public static String PORTRAIT_SUMMARY = EntityColumns.PORTRAIT_SUMMARY;
		public static String PORTRAIT_TEXT = EntityColumns.PORTRAIT_TEXT;
	}

	/**
	 * Lists a booth-to-location link: BOOTH, LOCATION and ANNOTATION here are the outer string
	 * columns "booth", "location" and "annotation", not the nested classes of the same names.
	 */
	public static class BOOTH_LOCATION {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String BOOTH_NUMBER = EntityColumns.BOOTH_NUMBER;
		public static String LOCATION = EntityColumns.LOCATION;
		/**
		 * EntityColumns.BOOTH resolves to the outer String field, so this copies "booth", not a
		 * reference to the nested class.
		 */
		public static String BOOTH = EntityColumns.BOOTH;
		public static String ANNOTATION = EntityColumns.ANNOTATION;
	}

	/**
	 * Lists MEG_DEFAULT_IMAGE plus four other MEG image families, each with its base, _FULL_URL
	 * and _FILE_SIZE forms; it is the only nested class that lists _FILE_SIZE names.
	 */
	public static class BRAND {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String NAME = EntityColumns.NAME;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String MEG_DEFAULT_IMAGE = EntityColumns.MEG_DEFAULT_IMAGE;
		public static String MEG_DEFAULT_IMAGE_FULL_URL =
				EntityColumns.MEG_DEFAULT_IMAGE_FULL_URL;
		public static String MEG_DEFAULT_IMAGE_FILE_SIZE =
				EntityColumns.MEG_DEFAULT_IMAGE_FILE_SIZE;
		public static String MEG_THUMB_IMAGE = EntityColumns.MEG_THUMB_IMAGE;
		public static String MEG_THUMB_IMAGE_FULL_URL =
				EntityColumns.MEG_THUMB_IMAGE_FULL_URL;
		public static String MEG_THUMB_IMAGE_FILE_SIZE =
				EntityColumns.MEG_THUMB_IMAGE_FILE_SIZE;
		public static String MEG_HORIZONTAL_IMAGE = EntityColumns.MEG_HORIZONTAL_IMAGE;
		public static String MEG_HORIZONTAL_IMAGE_FULL_URL =
				EntityColumns.MEG_HORIZONTAL_IMAGE_FULL_URL;
		public static String MEG_HORIZONTAL_IMAGE_FILE_SIZE =
				EntityColumns.MEG_HORIZONTAL_IMAGE_FILE_SIZE;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String MEG_TABLE_IMAGE_FILE_SIZE =
				EntityColumns.MEG_TABLE_IMAGE_FILE_SIZE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FILE_SIZE =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FILE_SIZE;
	}

	/**
	 * Lists address and contact names; PHONE, EMAIL and WEBSITE are shared with MORE_TAB.
	 */
	public static class CONTACT_DETAIL {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String COUNTRY = EntityColumns.COUNTRY;
		public static String CITY = EntityColumns.CITY;
		public static String ZIP = EntityColumns.ZIP;
		public static String ADDRESS = EntityColumns.ADDRESS;
		public static String WEBSITE = EntityColumns.WEBSITE;
		public static String PHONE = EntityColumns.PHONE;
		public static String EMAIL = EntityColumns.EMAIL;
	}

	/**
	 * Uses FILETYPE and FILE_FULL_URL, not FILE_TYPE or FILE_URL, so queries on documents must use
	 * these joined forms.
	 */
	public static class DOCUMENT {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String FILE = EntityColumns.FILE;
		public static String FILE_FULL_URL = EntityColumns.FILE_FULL_URL;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String FILETYPE = EntityColumns.FILETYPE;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String DISPLAYFILTER = EntityColumns.DISPLAYFILTER;
		public static String RECOMMENDED = EntityColumns.RECOMMENDED;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
		public static String TIMESTAMP = EntityColumns.TIMESTAMP;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
	}

	/**
	 * Lists no _ID, only UUID, NODE_A, NODE_B and DISTANCE. The NODE_A and NODE_B columns pair
	 * with the UUID names that NODE lists.
	 */
	public static class EDGE {


		public static String UUID = EntityColumns.UUID;
		public static String NODE_A = EntityColumns.NODE_A;
		public static String NODE_B = EntityColumns.NODE_B;
		public static String DISTANCE = EntityColumns.DISTANCE;
	}

	/**
	 * The outer String field EVENT takes precedence in qualified expressions, so reach these
	 * fields through an import of this class. It lists LANGUAGE and LANGUAGE_SECONDARY, the epoch
	 * start and end times, TIME_ZONE and the KM_JAHR and KM_VERANSTALTUNGSNUMMER names.
	 */
	public static class EVENT {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String NAME = EntityColumns.NAME;
		public static String SHORT_NAME = EntityColumns.SHORT_NAME;
		public static String LANGUAGE = EntityColumns.LANGUAGE;
		public static String LANGUAGE_SECONDARY = EntityColumns.LANGUAGE_SECONDARY;
		public static String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
		public static String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
		public static String TIME_ZONE = EntityColumns.TIME_ZONE;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String LOCATION = EntityColumns.LOCATION;
		public static String DOCUMENT_OVERVIEW = EntityColumns.DOCUMENT_OVERVIEW;
		public static String DOCUMENT_TIPS = EntityColumns.DOCUMENT_TIPS;
		public static String SESSION_TIPS = EntityColumns.SESSION_TIPS;
		public static String BOOTH_TIPS = EntityColumns.BOOTH_TIPS;
		public static String PEOPLE = EntityColumns.PEOPLE;
		public static String IMAGE = EntityColumns.IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_DETAIL_IMAGE = EntityColumns.MEG_DETAIL_IMAGE;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String IMAGE_FULL_URL = EntityColumns.IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String KM_JAHR = EntityColumns.KM_JAHR;
		public static String KM_VERANSTALTUNGSNUMMER = EntityColumns.KM_VERANSTALTUNGSNUMMER;
	}

	/**
	 * Lists READ and DISPLAYDATE along with LINK, PUB_DATE and IMAGE_URL; ENCLOSURE_URL here is
	 * separate from the rows that EVENT_NEWS_ENCLOSURES lists.
	 */
	public static class EVENT_NEWS {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String LINK = EntityColumns.LINK;
		public static String PUB_DATE = EntityColumns.PUB_DATE;
		public static String ENCLOSURE_URL = EntityColumns.ENCLOSURE_URL;
		public static String READ = EntityColumns.READ;
		public static String DISPLAYDATE = EntityColumns.DISPLAYDATE;
		public static String IMAGE_URL = EntityColumns.IMAGE_URL;
		public static String SUMMARY = EntityColumns.SUMMARY;
	}

	/**
	 * Links to EVENT_NEWS through EVENT_NEWS_UUID and uses the underscored FILE_URL, FILE_TYPE and
	 * FILE_SIZE names.
	 */
	public static class EVENT_NEWS_ENCLOSURES {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String EVENT_NEWS_UUID = EntityColumns.EVENT_NEWS_UUID;
		public static String FILE_URL = EntityColumns.FILE_URL;
		public static String FILE_TYPE = EntityColumns.FILE_TYPE;
		public static String FILE_SIZE = EntityColumns.FILE_SIZE;
	}

	/**
	 * Lists ENTITY_TYPE and ITEMS, and HIGHLIGHT_ON_MAPS, found only here.
	 */
	public static class LISTS {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String ENTITY_TYPE = EntityColumns.ENTITY_TYPE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String ITEMS = EntityColumns.ITEMS;
		public static String HIGHLIGHT_ON_MAPS = EntityColumns.HIGHLIGHT_ON_MAPS;
	}

	/**
	 * The largest nested set, holding map size, floor, image, style-grid and binary names. The
	 * outer String field LOCATION takes precedence in qualified expressions, so reach this class
	 * through an import.
	 */
	public static class LOCATION {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String UPPER = EntityColumns.UPPER;
		public static String LOWER = EntityColumns.LOWER;
		public static String UPPER_SHORT = EntityColumns.UPPER_SHORT;
		public static String LOWER_SHORT = EntityColumns.LOWER_SHORT;

		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_MIDDLE = EntityColumns.ROW_MIDDLE;
		public static String DETAIL_TITLE = EntityColumns.DETAIL_TITLE;
		public static String DISPLAY_AS_MAP = EntityColumns.DISPLAY_AS_MAP;
		public static String PARENT_UUID = EntityColumns.PARENT_UUID;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String MAP_WIDTH = EntityColumns.MAP_WIDTH;
		public static String MAP_HEIGHT = EntityColumns.MAP_HEIGHT;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String BOUNDING_BOX = EntityColumns.BOUNDING_BOX;
		public static String MAPFLOOR = EntityColumns.MAPFLOOR;
		public static String FLOOR_LABEL = EntityColumns.FLOOR_LABEL;
		public static String MAP_ORIGINAL = EntityColumns.MAP_ORIGINAL;
		public static String MAP_URL = EntityColumns.MAP_URL;
		public static String MEG_BB10_IMAGE = EntityColumns.MEG_BB10_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_DETAIL_IMAGE = EntityColumns.MEG_DETAIL_IMAGE;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MAP_ORIGINAL_FULL_URL = EntityColumns.MAP_ORIGINAL_FULL_URL;
		public static String MAP_URL_FULL_URL = EntityColumns.MAP_URL_FULL_URL;
		public static String MEG_BB10_IMAGE_FULL_URL = EntityColumns.MEG_BB10_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String DEFAULT_BACKGROUND_COLOR_RGBA =
				EntityColumns.DEFAULT_BACKGROUND_COLOR_RGBA;
		public static String DEFAULT_BORDER_COLOR_RGBA =
				EntityColumns.DEFAULT_BORDER_COLOR_RGBA;
		public static String DEFAULT_BORDER_WIDTH = EntityColumns.DEFAULT_BORDER_WIDTH;
		public static String DEFAULT_HIGHLIGHTED_BACKGROUND_COLOR_RGBA =
				EntityColumns.DEFAULT_HIGHLIGHTED_BACKGROUND_COLOR_RGBA;
		public static String DEFAULT_HIGHLIGHTED_BORDER_COLOR_RGBA =
				EntityColumns.DEFAULT_HIGHLIGHTED_BORDER_COLOR_RGBA;
		public static String DEFAULT_HIGHLIGHTED_BORDER_WIDTH =
				EntityColumns.DEFAULT_HIGHLIGHTED_BORDER_WIDTH;
		public static String DEFAULT_SELECTED_BACKGROUND_COLOR_RGBA =
				EntityColumns.DEFAULT_SELECTED_BACKGROUND_COLOR_RGBA;
		public static String DEFAULT_SELECTED_BORDER_COLOR_RGBA =
				EntityColumns.DEFAULT_SELECTED_BORDER_COLOR_RGBA;
		public static String DEFAULT_SELECTED_BORDER_WIDTH =
				EntityColumns.DEFAULT_SELECTED_BORDER_WIDTH;
		/**
		 * EntityColumns.ANNOTATION resolves to the outer String field, so this copies
		 * "annotation", not the nested class.
		 */
		public static String ANNOTATION = EntityColumns.ANNOTATION;
		public static String MAP_ORIGINAL_FULL_URL_BINARY =
				EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY;
		public static String MEG_BB10_IMAGE_FULL_URL_BINARY =
				EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY;
	}

	/**
	 * Lists no UUID; its key columns are the joined CONTENTUUID, BOOTHUUID and LOCATIONUUID names
	 * plus MAP_UUID, and raw rectangle names.
	 */
	public static class MAP_ANNOTATION {


		public static String _ID = EntityColumns._ID;
		public static String CONTENTUUID = EntityColumns.CONTENTUUID;
		public static String BOOTHUUID = EntityColumns.BOOTHUUID;
		public static String LOCATIONUUID = EntityColumns.LOCATIONUUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String RAWX = EntityColumns.RAWX;
		public static String RAWY = EntityColumns.RAWY;
		public static String RAWWIDTH = EntityColumns.RAWWIDTH;
		public static String RAWHEIGHT = EntityColumns.RAWHEIGHT;
		public static String MAP_UUID = EntityColumns.MAP_UUID;
	}

	/**
	 * Lists only _ID, SESSIONUUID, PERSON and CATEGORY. The outer String field MODERATOR takes
	 * precedence in qualified expressions, so reach this class through an import.
	 */
	public static class MODERATOR {


		public static String _ID = EntityColumns._ID;
		public static String SESSIONUUID = EntityColumns.SESSIONUUID;
		/**
		 * EntityColumns.PERSON resolves to the outer String "person", not to the nested class
		 * PERSON.
		 */
		public static String PERSON = EntityColumns.PERSON;
		public static String CATEGORY = EntityColumns.CATEGORY;
	}

	/**
	 * Uses ITEM_ORDER with an underscore, unlike SOCIAL_MEDIA's ITEMORDER.
	 */
	public static class MORE_TAB {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String ITEM_ORDER = EntityColumns.ITEM_ORDER;
		public static String EVENT = EntityColumns.EVENT;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String ICON = EntityColumns.ICON;
		public static String ICON_URL = EntityColumns.ICON_URL;
		public static String TYPE = EntityColumns.TYPE;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String PHONE = EntityColumns.PHONE;
		public static String VALUE = EntityColumns.VALUE;
		public static String EMAIL = EntityColumns.EMAIL;
		public static String WEBSITE = EntityColumns.WEBSITE;
	}

	/**
	 * Lists underscored LOCATION_UUID and ANNOTATION_UUID, and both raw X and Y and their
	 * _NORMALIZED forms.
	 */
	public static class NODE {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String LOCATION_UUID = EntityColumns.LOCATION_UUID;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String LABEL = EntityColumns.LABEL;
		public static String NODE_TYPE = EntityColumns.NODE_TYPE;
		public static String ANNOTATION_UUID = EntityColumns.ANNOTATION_UUID;
		public static String X_NORMALIZED = EntityColumns.X_NORMALIZED;
		public static String Y_NORMALIZED = EntityColumns.Y_NORMALIZED;
		public static String X = EntityColumns.X;
		public static String Y = EntityColumns.Y;
	}

	/**
	 * Lists ISMODERATOR, a flag-named column distinct from MODERATOR. The outer String field
	 * PERSON takes precedence in qualified expressions, so reach this class through an import.
	 */
	public static class PERSON {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String POSITION = EntityColumns.POSITION;
		public static String COMPANY = EntityColumns.COMPANY;
		public static String FIRST_NAME = EntityColumns.FIRST_NAME;
		public static String LAST_NAME = EntityColumns.LAST_NAME;
		public static String FULL_NAME = EntityColumns.FULL_NAME;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String CONTACT_DETAILS = EntityColumns.CONTACT_DETAILS;
		public static String DOCUMENTS = EntityColumns.DOCUMENTS;
		public static String SURVEY_LINK = EntityColumns.SURVEY_LINK;
		public static String ISMODERATOR = EntityColumns.ISMODERATOR;
		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String TIMESTAMP = EntityColumns.TIMESTAMP;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
	}

	/**
	 * Lists TITLE_SECONDARY and DESCRIPTION_SECONDARY, IS_NEW and PREMIUM, and it is the only
	 * nested class with MEG_FULL_IMAGE.
	 */
	public static class PRODUCT {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String TITLE_SECONDARY = EntityColumns.TITLE_SECONDARY;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String DETAIL_IMAGE = EntityColumns.DETAIL_IMAGE;
		public static String DETAIL_IMAGE_FULL_URL = EntityColumns.DETAIL_IMAGE_FULL_URL;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String DESCRIPTION_SECONDARY = EntityColumns.DESCRIPTION_SECONDARY;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
		public static String RECOMMENDED = EntityColumns.RECOMMENDED;
		public static String IS_NEW = EntityColumns.IS_NEW;
		public static String PREMIUM = EntityColumns.PREMIUM;
		public static String BOOTH = EntityColumns.BOOTH;
		public static String EVENT = EntityColumns.EVENT;
		public static String DOCUMENTS = EntityColumns.DOCUMENTS;
		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
		public static String PRODUCTCATEGORIES = EntityColumns.PRODUCTCATEGORIES;
		public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
		public static String TIMESTAMP = EntityColumns.TIMESTAMP;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_DETAIL_IMAGE = EntityColumns.MEG_DETAIL_IMAGE;
		public static String MEG_FULL_IMAGE = EntityColumns.MEG_FULL_IMAGE;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
		public static String MEG_FULL_IMAGE_FULL_URL = EntityColumns.MEG_FULL_IMAGE_FULL_URL;
	}

	/**
	 * Lists BOOTHS and PRODUCTS and PARENT_UUID, but not PARENT.
	 */
	public static class PRODUCT_CATEGORY {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String EVENT = EntityColumns.EVENT;
		public static String TITLE = EntityColumns.TITLE;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String BOOTHS = EntityColumns.BOOTHS;
		public static String PRODUCTS = EntityColumns.PRODUCTS;
		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String PARENT_UUID = EntityColumns.PARENT_UUID;
	}

	/**
	 * Lists both TYPE and SESSION_TYPE and both MODERATOR and MODERATOR_TITLES. It also lists
	 * PARENT, not PARENT_UUID.
	 */
	public static class SESSION {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String START_TIME_EPOCH = EntityColumns.START_TIME_EPOCH;
		public static String END_TIME_EPOCH = EntityColumns.END_TIME_EPOCH;
		public static String ACCESS = EntityColumns.ACCESS;
		public static String RECOMMENDED = EntityColumns.RECOMMENDED;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String MODERATOR = EntityColumns.MODERATOR;
		public static String MODERATOR_TITLES = EntityColumns.MODERATOR_TITLES;
		public static String LOCATION = EntityColumns.LOCATION;
		public static String LOCATION_TITLE = EntityColumns.LOCATION_TITLE;
		public static String TYPE = EntityColumns.TYPE;
		public static String DOCUMENTS = EntityColumns.DOCUMENTS;
		public static String MY_PLAN = EntityColumns.MY_PLAN;
		public static String TRACK_UUID = EntityColumns.TRACK_UUID;
		public static String TRACK_TITLE = EntityColumns.TRACK_TITLE;
		public static String PARENT = EntityColumns.PARENT;
		public static String RECURRING_SESSION = EntityColumns.RECURRING_SESSION;
		public static String SURVEY_LINK = EntityColumns.SURVEY_LINK;
		public static String QUESTION_LINK = EntityColumns.QUESTION_LINK;
		public static String STREAMING_LINK = EntityColumns.STREAMING_LINK;
		public static String VOTING_LINK = EntityColumns.VOTING_LINK;
		public static String ROW_BOTTOM = EntityColumns.ROW_BOTTOM;
		public static String ROW_TOP = EntityColumns.ROW_TOP;
		public static String SPONSORED_BY = EntityColumns.SPONSORED_BY;
		public static String FIRST_LETTER = EntityColumns.FIRST_LETTER;
		public static String SHARING_CONTENT = EntityColumns.SHARING_CONTENT;
		public static String SESSION_TYPE = EntityColumns.SESSION_TYPE;
		public static String EXTERNAL_ID = EntityColumns.EXTERNAL_ID;
		public static String TIMESTAMP = EntityColumns.TIMESTAMP;
		public static String KM_DOZENT = EntityColumns.KM_DOZENT;
		public static String KM_ART = EntityColumns.KM_ART;
		public static String KM_THEMENSCHWERPUNKT = EntityColumns.KM_THEMENSCHWERPUNKT;
		public static String MEG_TABLE_IMAGE_FULL_URL =
				EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
		public static String MEG_BASIC_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL;
		public static String MEG_DETAIL_IMAGE_FULL_URL =
				EntityColumns.MEG_DETAIL_IMAGE_FULL_URL;
		public static String MEG_TABLE_IMAGE = EntityColumns.MEG_TABLE_IMAGE;
		public static String MEG_BASIC_DETAIL_IMAGE = EntityColumns.MEG_BASIC_DETAIL_IMAGE;
		public static String MEG_DETAIL_IMAGE = EntityColumns.MEG_DETAIL_IMAGE;
	}

	/**
	 * Lists SOURCE, DESTINATION, WEIGHT and EDGES next to the usual keys and ACCESS.
	 */
	public static class SHORTEST_PATH {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String SOURCE = EntityColumns.SOURCE;
		public static String DESTINATION = EntityColumns.DESTINATION;
		public static String WEIGHT = EntityColumns.WEIGHT;
		public static String EDGES = EntityColumns.EDGES;
		public static String ACCESS = EntityColumns.ACCESS;
	}

	/**
	 * Lists no _ID and uses ITEMORDER without an underscore.
	 */
	public static class SOCIAL_MEDIA {


		public static String TITLE = EntityColumns.TITLE;
		public static String IMAGE = EntityColumns.IMAGE;
		public static String IMAGE_FULL_URL = EntityColumns.IMAGE_FULL_URL;
		public static String LINK = EntityColumns.LINK;
		public static String UUID = EntityColumns.UUID;
		public static String EVENT = EntityColumns.EVENT;
		public static String ITEMORDER = EntityColumns.ITEMORDER;
	}

	/**
	 * Lists the ORIGINAL family with its _FILE_SIZE and the first and last page names.
	 */
	public static class SURVEY {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String SURVEY_DATA = EntityColumns.SURVEY_DATA;
		public static String DESCRIPTION = EntityColumns.DESCRIPTION;
		public static String ORIGINAL = EntityColumns.ORIGINAL;
		public static String ORIGINAL_FULL_URL = EntityColumns.ORIGINAL_FULL_URL;
		public static String ORIGINAL_FILE_SIZE = EntityColumns.ORIGINAL_FILE_SIZE;
		public static String FIRST_PAGE_HTML = EntityColumns.FIRST_PAGE_HTML;
		public static String FIRST_PAGE_BUTTON_TEXT = EntityColumns.FIRST_PAGE_BUTTON_TEXT;
		public static String LAST_PAGE_HTML = EntityColumns.LAST_PAGE_HTML;
		public static String LAST_PAGE_BUTTON_TEXT = EntityColumns.LAST_PAGE_BUTTON_TEXT;
		public static String LAST_PAGE_BUTTON_TARGET =
				EntityColumns.LAST_PAGE_BUTTON_TARGET;
	}

	/**
	 * Lists TRACK_ORDER, SHORT_TITLE and COLOR; the outer TRACK_UUID and TRACK_TITLE names are
	 * listed by BOOTH and SESSION, not here.
	 */
	public static class TRACK {


		public static String _ID = EntityColumns._ID;
		public static String UUID = EntityColumns.UUID;
		public static String TITLE = EntityColumns.TITLE;
		public static String TRACK_ORDER = EntityColumns.TRACK_ORDER;
		public static String SHORT_TITLE = EntityColumns.SHORT_TITLE;
		public static String COLOR = EntityColumns.COLOR;
		public static String EVENT = EntityColumns.EVENT;
	}

	/**
	 * Lists one name and no key. The outer String field VERSION takes precedence in qualified
	 * expressions, so reach this class through an import.
	 */
	public static class VERSION {


		/**
		 * EntityColumns.VERSION resolves to the outer String field "version", not to this class,
		 * so the initializer reads a String.
		 */
		public static String VERSION = EntityColumns.VERSION;
	}

	/**
	 * ordinal() follows declaration order, so ATTENDEES is 0 and ANDROID_METADATA is 1; inserting
	 * or reordering constants shifts every later ordinal. Apart from ATTENDEES, each constant
	 * spells the name of a nested class above, but no code here connects them.
	 */
	public enum Entities {
		ATTENDEES, ANDROID_METADATA, ANNOTATION, BOOTH, BOOTH_LOCATION, BRAND, CONTACT_DETAIL, DOCUMENT, EDGE, EVENT, EVENT_NEWS, EVENT_NEWS_ENCLOSURES, LISTS, LOCATION, MAP_ANNOTATION, MODERATOR, MORE_TAB, NODE, PERSON, PRODUCT, PRODUCT_CATEGORY, SESSION, SHORTEST_PATH, SOCIAL_MEDIA, SURVEY, TRACK, VERSION
	}
}
