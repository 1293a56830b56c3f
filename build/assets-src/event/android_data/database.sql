-- Content database of the sample event.
-- Times are epoch milliseconds (Europe/Berlin): day 1 = 2027-03-10, day 2 = 2027-03-11.
-- make_assets.py runs this file, then stores the map PDF/PNG as BLOBs in LOCATION.

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE VERSION (version TEXT);
INSERT INTO VERSION VALUES ('1');

CREATE TABLE EVENT (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, short_name TEXT, language TEXT, language_secondary TEXT,
  start_time_epoch INTEGER, end_time_epoch INTEGER, time_zone TEXT, description TEXT, location TEXT, document_overview TEXT,
  document_tips TEXT, session_tips TEXT, booth_tips TEXT, people TEXT, image TEXT, meg_basic_detail_image TEXT, meg_detail_image TEXT,
  meg_table_image TEXT, image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT,
  meg_table_image_full_url TEXT, km_jahr TEXT, km_veranstaltungsnummer TEXT);
INSERT INTO EVENT (uuid, name, short_name, language, start_time_epoch, end_time_epoch, time_zone, description, location, km_jahr, km_veranstaltungsnummer)
VALUES ('11111111-aaaa-4bbb-8ccc-000000000001', 'Rethink Corporate Finance Summit', 'RCF Summit', 'en', 1804633200000, 1804806000000,
  'Europe/Berlin', 'Two days of talks and exhibition on corporate finance.', 'Congress Center, Frankfurt', '2027', '4711');

CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, track_order INTEGER, short_title TEXT, color TEXT, event TEXT);
INSERT INTO TRACK (uuid, title, track_order, short_title, color) VALUES
  ('track-finance', 'Finance', 1, 'Finance', '-16776961'),
  ('track-tech', 'Technology', 2, 'Tech', '-65536');

CREATE TABLE ANNOTATION (_id INTEGER PRIMARY KEY, uuid TEXT, label TEXT, map_location TEXT, location TEXT, clickable INTEGER DEFAULT 1,
  meglink TEXT, centroid TEXT, svg_path TEXT, bounding_box TEXT, centroid_normalized TEXT, svg_path_normalized TEXT,
  bounding_box_normalized TEXT);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid_normalized, svg_path_normalized, bounding_box_normalized) VALUES
  ('ann-booth-a1', 'A1', 'loc-hall-a', 'loc-hall-a', 'meglink://BOOTH/booth-acme', '{"x":0.2375,"y":0.3277}',
   'M 0.1425 0.2437 L 0.3325 0.2437 L 0.3325 0.4118 L 0.1425 0.4118 Z', '{"x":0.1425,"y":0.2437,"w":0.19,"h":0.1681}'),
  ('ann-booth-a2', 'A2', 'loc-hall-a', 'loc-hall-a', 'meglink://BOOTH/booth-globex', '{"x":0.6176,"y":0.3277}',
   'M 0.5226 0.2437 L 0.7126 0.2437 L 0.7126 0.4118 L 0.5226 0.4118 Z', '{"x":0.5226,"y":0.2437,"w":0.19,"h":0.1681}'),
  ('ann-room-1', 'Room 1', 'loc-hall-a', 'loc-room-1', 'meglink://LOCATION/loc-room-1', '{"x":0.4276,"y":0.7311}',
   'M 0.2375 0.5966 L 0.6176 0.5966 L 0.6176 0.8655 L 0.2375 0.8655 Z', '{"x":0.2375,"y":0.5966,"w":0.3801,"h":0.2689}'),
  ('ann-booth-b1', 'B1', 'loc-hall-b', 'loc-hall-b', 'meglink://BOOTH/booth-acme', '{"x":0.2375,"y":0.3277}',
   'M 0.1425 0.2437 L 0.3325 0.2437 L 0.3325 0.4118 L 0.1425 0.4118 Z', '{"x":0.1425,"y":0.2437,"w":0.19,"h":0.1681}');

CREATE TABLE LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, access INTEGER DEFAULT 1, upper TEXT, lower TEXT, upper_short TEXT, lower_short TEXT,
  row_top TEXT, row_middle TEXT, detail_title TEXT, display_as_map INTEGER DEFAULT 0, parent_uuid TEXT, first_letter TEXT,
  map_width INTEGER, map_height INTEGER, row_bottom TEXT, bounding_box TEXT, mapfloor TEXT, floor_label TEXT, map_original TEXT,
  map_url TEXT, meg_bb10_image TEXT, meg_basic_detail_image TEXT, meg_detail_image TEXT, meg_table_image TEXT,
  map_original_full_url TEXT, map_url_full_url TEXT, meg_bb10_image_full_url TEXT, meg_basic_detail_image_full_url TEXT,
  meg_detail_image_full_url TEXT, meg_table_image_full_url TEXT, default_background_color_rgba TEXT, default_border_color_rgba TEXT,
  default_border_width TEXT, default_highlighted_background_color_rgba TEXT, default_highlighted_border_color_rgba TEXT,
  default_highlighted_border_width TEXT, default_selected_background_color_rgba TEXT, default_selected_border_color_rgba TEXT,
  default_selected_border_width TEXT, annotation TEXT, map_original_full_url_binary BLOB, meg_bb10_image_full_url_binary BLOB);
INSERT INTO LOCATION (uuid, upper, lower, lower_short, row_top, detail_title, display_as_map, parent_uuid, first_letter, map_width, map_height,
  mapfloor, floor_label, map_original_full_url, meg_bb10_image_full_url, annotation) VALUES
  ('loc-hall-a', 'Hall A', 'Ground floor', 'A', 'Hall A', 'Hall A', 1, NULL, 'H', 1000, 700, '0', 'Ground floor',
   'http://127.0.0.1:8765/files/maps/hall_a.pdf', 'http://127.0.0.1:8765/files/maps/hall_a.png', NULL),
  ('loc-hall-b', 'Hall B', 'First floor', 'B', 'Hall B', 'Hall B', 1, NULL, 'H', 1000, 700, '1', 'First floor',
   'http://127.0.0.1:8765/files/maps/hall_b.pdf', 'http://127.0.0.1:8765/files/maps/hall_b.png', NULL),
  ('loc-room-1', 'Room 1', 'Hall A', 'R1', 'Room 1', 'Room 1', 0, 'loc-hall-a', 'R', NULL, NULL, NULL, NULL, NULL, NULL, 'ann-room-1');

CREATE TABLE PERSON (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, access INTEGER DEFAULT 1, position TEXT, company TEXT, first_name TEXT,
  last_name TEXT, full_name TEXT, first_letter TEXT, description TEXT, contact_details TEXT, documents TEXT, survey_link TEXT,
  ismoderator INTEGER DEFAULT 0, row_top TEXT, row_bottom TEXT, my_plan INTEGER DEFAULT 0, timestamp TEXT DEFAULT '',
  meg_table_image TEXT, meg_basic_detail_image TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT);
INSERT INTO PERSON (uuid, title, position, company, first_name, last_name, full_name, first_letter, description, ismoderator, row_top, row_bottom) VALUES
  ('person-anna', 'Dr.', 'CFO', 'Acme AG', 'Anna', 'Berger', 'Anna Berger', 'B', 'Anna leads finance at Acme.', 1, 'Anna Berger', 'CFO, Acme AG'),
  ('person-ben', '', 'Analyst', 'Globex GmbH', 'Ben', 'Carter', 'Ben Carter', 'C', 'Ben covers fintech.', 1, 'Ben Carter', 'Analyst, Globex GmbH'),
  ('person-clara', '', 'Professor', 'University of Frankfurt', 'Clara', 'Diaz', 'Clara Diaz', 'D', 'Clara teaches capital markets.', 1, 'Clara Diaz', 'Professor, University of Frankfurt');

CREATE TABLE SESSION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER, access INTEGER DEFAULT 1,
  recommended INTEGER DEFAULT 0, description TEXT, moderator TEXT, moderator_titles TEXT, location TEXT, location_title TEXT, type TEXT,
  documents TEXT, my_plan INTEGER DEFAULT 0, track_uuid TEXT, track_title TEXT, parent TEXT, recurring_session TEXT, survey_link TEXT,
  question_link TEXT, streaming_link TEXT, voting_link TEXT, row_bottom TEXT, row_top TEXT, sponsored_by TEXT, first_letter TEXT,
  sharing_content TEXT, session_type TEXT, external_id TEXT, timestamp TEXT DEFAULT '', km_dozent TEXT, km_art TEXT,
  km_themenschwerpunkt TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT,
  meg_table_image TEXT, meg_basic_detail_image TEXT, meg_detail_image TEXT, topics TEXT);
INSERT INTO SESSION (uuid, title, start_time_epoch, end_time_epoch, recommended, description, moderator_titles, location, location_title,
  documents, track_uuid, track_title, row_top, row_bottom, first_letter, sponsored_by) VALUES
  ('session-opening', 'Opening keynote', 1804665600000, 1804669200000, 1, 'Welcome and the state of corporate finance.', 'Anna Berger',
   'loc-room-1', 'Room 1', 'doc-programme', 'track-finance', 'Finance', 'Opening keynote', 'Anna Berger', 'O', 'booth-acme'),
  ('session-fintech', 'Fintech panel', 1804676400000, 1804681800000, 0, 'Banks and start-ups discuss payments.', 'Ben Carter, Clara Diaz',
   'loc-room-1', 'Room 1', NULL, 'track-tech', 'Tech', 'Fintech panel', 'Ben Carter, Clara Diaz', 'F', NULL),
  ('session-markets', 'Capital markets outlook', 1804752000000, 1804755600000, 0, 'Where rates and valuations go next.', 'Clara Diaz',
   'loc-room-1', 'Room 1', NULL, 'track-finance', 'Finance', 'Capital markets outlook', 'Clara Diaz', 'C', NULL);

CREATE TABLE MODERATOR (_id INTEGER PRIMARY KEY, sessionuuid TEXT, person TEXT, category TEXT);
INSERT INTO MODERATOR (sessionuuid, person, category) VALUES
  ('session-opening', 'person-anna', 'speakers'),
  ('session-opening', 'person-clara', 'organizer'),
  ('session-fintech', 'person-ben', 'speakers'),
  ('session-fintech', 'person-clara', 'moderators'),
  ('session-markets', 'person-clara', 'speakers');
-- Acme's contact person, in the table the detail's people section reads (keyed by the item's uuid).
INSERT INTO MODERATOR (sessionuuid, person, category) VALUES ('booth-acme', 'person-anna', 'contact');

CREATE TABLE BOOTH (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, access INTEGER DEFAULT 1, description TEXT, contact_person TEXT, location TEXT,
  location_title TEXT, type TEXT, track_uuid TEXT, track_title TEXT, documents TEXT, my_plan INTEGER DEFAULT 0, recommended INTEGER DEFAULT 0,
  recommendation_priority INTEGER DEFAULT 0, top_sponsor INTEGER DEFAULT 0, brands TEXT, first_letter TEXT, row_top TEXT,
  row_bottom TEXT, sharing_content TEXT, productcategories TEXT, first_product_category TEXT, external_id TEXT, timestamp TEXT DEFAULT '',
  meg_table_image TEXT, meg_basic_detail_image TEXT, meg_detail_image TEXT, meg_table_image_full_url TEXT,
  meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT, portrait_image_full_url TEXT, portrait_summary TEXT,
  portrait_text TEXT);
INSERT INTO BOOTH (uuid, title, description, contact_person, location, location_title, track_uuid, track_title, documents, recommended,
  top_sponsor, brands, first_letter, row_top, row_bottom, productcategories, first_product_category) VALUES
  ('booth-acme', 'Acme AG', 'Treasury software for mid-sized companies.', 'person-anna', 'loc-hall-a', 'Hall A', 'track-finance', 'Finance',
   'doc-programme', 1, 1, 'brand-acmepay', 'A', 'Acme AG', 'Hall A, Booth A1', 'cat-software', 'Software'),
  ('booth-globex', 'Globex GmbH', 'Research and ratings.', NULL, 'loc-hall-a', 'Hall A', 'track-tech', 'Tech', NULL, 0,
   0, NULL, 'G', 'Globex GmbH', 'Hall A, Booth A2', 'cat-software', 'Software');

CREATE TABLE BOOTH_LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, access INTEGER DEFAULT 1, booth_number TEXT, location TEXT, booth TEXT, annotation TEXT);
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES
  ('bl-acme', 'A1', 'loc-hall-a', 'booth-acme', 'ann-booth-a1'),
  ('bl-globex', 'A2', 'loc-hall-a', 'booth-globex', 'ann-booth-a2'),
  ('bl-acme-b', 'B1', 'loc-hall-b', 'booth-acme', 'ann-booth-b1');

CREATE TABLE BRAND (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, title TEXT, access INTEGER DEFAULT 1, first_letter TEXT, my_plan INTEGER DEFAULT 0,
  meg_default_image TEXT, meg_thumb_image TEXT, meg_horizontal_image TEXT, meg_table_image TEXT, meg_basic_detail_image TEXT,
  meg_default_image_full_url TEXT, meg_thumb_image_full_url TEXT, meg_horizontal_image_full_url TEXT, meg_table_image_full_url TEXT,
  meg_basic_detail_image_full_url TEXT, meg_default_image_file_size TEXT, meg_thumb_image_file_size TEXT,
  meg_horizontal_image_file_size TEXT, meg_table_image_file_size TEXT, meg_basic_detail_image_file_size TEXT);
INSERT INTO BRAND (uuid, name, title, first_letter) VALUES ('brand-acmepay', 'AcmePay', 'AcmePay', 'A');

CREATE TABLE CONTACT_DETAIL (_id INTEGER PRIMARY KEY, uuid TEXT, country TEXT, city TEXT, zip TEXT, address TEXT, website TEXT, phone TEXT, email TEXT);
INSERT INTO CONTACT_DETAIL (uuid, country, city, zip, address, website, phone, email) VALUES
  ('booth-acme', 'Germany', 'Frankfurt', '60311', 'Mainzer Str. 1', 'http://127.0.0.1:8765/files/acme.html', '+49 69 1234;office,+49 69 1235;fax', 'info@acme.example;office'),
  ('person-anna', 'Germany', 'Frankfurt', '60311', 'Mainzer Str. 1', NULL, '+49 69 1236;mobile', 'anna@acme.example');

CREATE TABLE DOCUMENT (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, access INTEGER DEFAULT 1, file TEXT, file_full_url TEXT, description TEXT,
  filetype TEXT, my_plan INTEGER DEFAULT 0, displayfilter TEXT, recommended INTEGER DEFAULT 0, first_letter TEXT, row_top TEXT,
  row_bottom TEXT, external_id TEXT, timestamp TEXT DEFAULT '', meg_table_image TEXT, meg_table_image_full_url TEXT);
INSERT INTO DOCUMENT (uuid, title, file, file_full_url, description, filetype, first_letter, row_top, row_bottom) VALUES
  ('doc-programme', 'Programme', 'programme.pdf', 'http://127.0.0.1:8765/files/documents/programme.pdf', 'The full programme.', 'pdf',
   'P', 'Programme', 'PDF'),
  ('doc-visitor-guide', 'Visitor guide', 'visitor_guide.pdf', 'http://127.0.0.1:8765/files/documents/visitor_guide.pdf',
   'Halls, services and opening hours.', 'pdf', 'V', 'Visitor guide', 'PDF');

CREATE TABLE NODE (_id INTEGER PRIMARY KEY, uuid TEXT, location_uuid TEXT, access INTEGER DEFAULT 1, label TEXT, node_type TEXT,
  annotation_uuid TEXT, x_normalized REAL, y_normalized REAL, x REAL, y REAL);
INSERT INTO NODE (uuid, location_uuid, label, node_type, annotation_uuid, x_normalized, y_normalized, x, y) VALUES
  ('node-entrance', 'loc-hall-a', 'Eingang|Entrance|Entrée', 'entrance', NULL, 0.5, 0.95, 500, 665),
  ('node-aisle', 'loc-hall-a', 'Aisle', 'default', NULL, 0.4, 0.5, 400, 350),
  ('node-a1', 'loc-hall-a', 'A1', 'default', 'ann-booth-a1', 0.2375, 0.45, 238, 315),
  ('node-a2', 'loc-hall-a', 'A2', 'default', 'ann-booth-a2', 0.6176, 0.45, 618, 315),
  ('node-stair-a', 'loc-hall-a', 'Stairs', 'stair', NULL, 0.08, 0.5, 80, 350),
  ('node-stair-b', 'loc-hall-b', 'Stairs', 'stair', NULL, 0.08, 0.5, 80, 350),
  ('node-b1', 'loc-hall-b', 'B1', 'default', 'ann-booth-b1', 0.2375, 0.45, 238, 315),
  ('node-room-1', 'loc-hall-a', 'Room 1', 'default', 'ann-room-1', 0.4276, 0.5966, 428, 418);

CREATE TABLE EDGE (uuid TEXT, node_a TEXT, node_b TEXT, distance REAL);
INSERT INTO EDGE VALUES
  ('edge-1', 'node-entrance', 'node-aisle', 320),
  ('edge-2', 'node-aisle', 'node-a1', 210),
  ('edge-3', 'node-aisle', 'node-a2', 210),
  ('edge-4', 'node-a1', 'node-stair-a', 150),
  ('edge-5', 'node-stair-a', 'node-stair-b', 50),
  ('edge-6', 'node-stair-b', 'node-b1', 150),
  ('edge-7', 'node-aisle', 'node-room-1', 80);

CREATE TABLE SHORTEST_PATH (_id INTEGER PRIMARY KEY, uuid TEXT, source TEXT, destination TEXT, weight REAL, edges TEXT, access INTEGER DEFAULT 1);

CREATE TABLE MAP_ANNOTATION (_id INTEGER PRIMARY KEY, contentuuid TEXT, boothuuid TEXT, locationuuid TEXT, title TEXT, rawx TEXT, rawy TEXT,
  rawwidth TEXT, rawheight TEXT, map_uuid TEXT);

CREATE TABLE PRODUCT (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, title_secondary TEXT, access INTEGER DEFAULT 1, first_letter TEXT,
  detail_image TEXT, detail_image_full_url TEXT, description TEXT, description_secondary TEXT, my_plan INTEGER DEFAULT 0,
  location_title TEXT, recommended INTEGER DEFAULT 0, is_new INTEGER DEFAULT 0, premium INTEGER DEFAULT 0, booth TEXT, event TEXT,
  documents TEXT, row_top TEXT, row_bottom TEXT, sharing_content TEXT, productcategories TEXT, external_id TEXT, timestamp TEXT DEFAULT '',
  meg_table_image TEXT, meg_basic_detail_image TEXT, meg_detail_image TEXT, meg_full_image TEXT, meg_table_image_full_url TEXT,
  meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT, meg_full_image_full_url TEXT);
INSERT INTO PRODUCT (uuid, title, first_letter, description, location_title, is_new, booth, row_top, row_bottom, productcategories) VALUES
  ('product-treasury', 'Acme Treasury', 'A', 'Cash management in the cloud.', 'Hall A', 1, 'booth-acme', 'Acme Treasury', 'Acme AG', 'cat-software');

CREATE TABLE PRODUCT_CATEGORY (_id INTEGER PRIMARY KEY, uuid TEXT, event TEXT, title TEXT, access INTEGER DEFAULT 1, first_letter TEXT,
  booths TEXT, products TEXT, row_top TEXT, row_bottom TEXT, parent_uuid TEXT);
INSERT INTO PRODUCT_CATEGORY (uuid, title, first_letter, booths, products, row_top) VALUES
  ('cat-software', 'Software', 'S', 'booth-acme booth-globex', 'product-treasury', 'Software');

CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, description TEXT NOT NULL DEFAULT '', link TEXT, pub_date TEXT,
  enclosure_url TEXT, read INTEGER NOT NULL DEFAULT 0, displaydate TEXT, image_url TEXT, summary TEXT);
INSERT INTO EVENT_NEWS (uuid, title, description, link, pub_date, summary) VALUES
  ('news-registration', 'Registration is open', 'Register now for the summit.', 'http://127.0.0.1:8765/files/news/registration.html',
   '1796112000000', 'Register now.');

CREATE TABLE EVENT_NEWS_ENCLOSURES (_id INTEGER PRIMARY KEY, uuid TEXT, event_news_uuid TEXT, file_url TEXT, file_type TEXT, file_size TEXT);

CREATE TABLE LISTS (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, entity_type TEXT, access INTEGER DEFAULT 1, items TEXT,
  highlight_on_maps INTEGER NOT NULL DEFAULT 0);
INSERT INTO LISTS (uuid, title, entity_type, items, highlight_on_maps) VALUES
  ('list-highlights', 'Highlights', 'session', 'session-opening session-markets', 0);

CREATE TABLE MORE_TAB (_id INTEGER PRIMARY KEY, uuid TEXT, item_order INTEGER, event TEXT, title TEXT, access INTEGER DEFAULT 1, icon TEXT,
  icon_url TEXT, type TEXT, description TEXT, phone TEXT, value TEXT, email TEXT, website TEXT);
INSERT INTO MORE_TAB (uuid, item_order, title, type, description, phone, value, email, website) VALUES
  ('more-venue', 1, 'Venue', 'detail', 'Congress Center, Frankfurt. Tram 16 to Messe.', '+49 69 7575', NULL, 'venue@rcf.example', 'http://127.0.0.1:8765/files/venue.html'),
  ('more-hotline', 2, 'Hotline', 'phone', 'Call the organisers.', '+49 69 1000', '+49 69 1000', NULL, NULL),
  ('more-news-feed', 3, 'news_feed', 'link', NULL, NULL, 'http://127.0.0.1:8765/files/news/feed.rss', NULL, NULL),
  ('more-website', 4, 'Website', 'link', NULL, NULL, 'http://127.0.0.1:8765/files/venue.html', NULL, NULL),
  ('more-programme', 5, 'Programme', 'link', NULL, NULL, 'http://127.0.0.1:8765/files/documents/programme.pdf', NULL, NULL);

CREATE TABLE SOCIAL_MEDIA (title TEXT, image TEXT, image_full_url TEXT, link TEXT, uuid TEXT, event TEXT, itemorder INTEGER);

CREATE TABLE SURVEY (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, survey_data TEXT, description TEXT, original TEXT, original_full_url TEXT,
  original_file_size TEXT, first_page_html TEXT, first_page_button_text TEXT, last_page_html TEXT, last_page_button_text TEXT,
  last_page_button_target TEXT);
INSERT INTO SURVEY (uuid, title, survey_data, description, first_page_html, first_page_button_text, last_page_html, last_page_button_text, last_page_button_target) VALUES
  ('survey-profile', 'Your profile',
   '{"title":"Your profile","pages":[{"name":"page1","elements":[{"name":"q1_profile","title":"What is your role?","type":"radiogroup","choices":["Finance","Technology","Other"],"isRequired":true},{"name":"q2_matching","title":"Topics of interest","type":"checkbox","choices":[{"value":"payments","text":"Payments"},{"value":"markets","text":"Markets"},{"value":"treasury","text":"Treasury"}],"isRequired":false}]}]}',
   'Tell us about yourself.', '<p>Two short questions.</p>', 'Start', '<p>Thank you!</p>', 'Done', '');

-- Trade-fair numbers of exhibitors and programme items (favourites XML export and import).
UPDATE BOOTH SET external_id = CASE uuid WHEN 'booth-acme' THEN '100001' WHEN 'booth-globex' THEN '100002' END;
UPDATE SESSION SET external_id = CASE uuid WHEN 'session-opening' THEN '9001' WHEN 'session-fintech' THEN '9002' WHEN 'session-markets' THEN '9003' END;

-- Topics of a session (detail "topics" section): name,score pairs joined by '|'.
UPDATE SESSION SET topics = 'Payments,80|Start-ups,40' WHERE uuid = 'session-fintech';
