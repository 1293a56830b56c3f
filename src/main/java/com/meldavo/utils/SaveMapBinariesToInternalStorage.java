package com.meldavo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background task that writes map binaries stored in the database to files: images when
 * Utils.showMapsImages() is true, PDFs otherwise.
 */
public class SaveMapBinariesToInternalStorage extends
		AsyncTask<Void, Void, Long> {

	Context context;

	public SaveMapBinariesToInternalStorage(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Long doInBackground(Void... params) {
		if (Utils.showMapsImages()) {
			SaveMapBinariesToInternalStorage.downloadMapImageBinaries(context,
					null);
		} else {
			SaveMapBinariesToInternalStorage.downloadMapPdfBinaries(context,
					null);
		}

		// The result is always null, and onPostExecute does not use it.
		return null;

	}

	@Override
	protected void onPostExecute(Long count) {
		System.out.println("Save map binaries to disk: Finished!");
	}

	/**
	 * With editedId null, writes every location with a stored image binary; otherwise only the
	 * location with that UUID. Returns true once the cursor was read or that location's file was
	 * written, and false on no result, nothing written or any exception.
	 */
	public static boolean downloadMapImageBinaries(Context context,
			String editedId) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] {
					EntityColumns.MEG_BB10_IMAGE_FULL_URL,
					EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY };
			String selection = EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY
					+ " not null";

			// write image binaries to the event assets storage
			if (editedId != null) {
				// if edit option is on, just take the current map
				selection = selection.concat(" and " + EntityColumns.UUID
						+ " = " + DatabaseUtils.sqlEscapeString(editedId));
				ContentValues map = DBQueriesProvider.getLocationQuery(context,
						columns, selection, null).toContentValues(context);

				if (map != null) {
					String mapUrl = map
							.getAsString(EntityColumns.MEG_BB10_IMAGE_FULL_URL);
					byte[] file = map
							.getAsByteArray(EntityColumns.MEG_BB10_IMAGE_FULL_URL_BINARY);

					return writeBinaryToFile(file, mapUrl);
				}
			} else {
				cursor = DBQueriesProvider.getLocationQuery(context, columns,
						selection, null).toCursor(context);

				if (cursor != null) {

					// if every map needs to be written, iterate through them!
					int urlIndex = 0;
					// Indices 0 and 1 follow the order of the columns array and must change with
					// it.
					int fileIndex = 1;
					while (cursor.moveToNext()) {
						String mapUrl = cursor.getString(urlIndex);
						byte[] file = cursor.getBlob(fileIndex);

						writeBinaryToFile(file, mapUrl);
					}

					cursor.close();
					return true;
				}
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Same as downloadMapImageBinaries, for the original map file columns.
	 */
	public static boolean downloadMapPdfBinaries(Context context,
			String editedId) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] {
					EntityColumns.MAP_ORIGINAL_FULL_URL,
					EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY };
			String selection = EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY
					+ " not null";
			// write pdf binaries to the event assets storage
			if (editedId != null) {
				// just take selected map
				selection = selection.concat(" and " + EntityColumns.UUID
						+ " = " + DatabaseUtils.sqlEscapeString(editedId));
				ContentValues map = DBQueriesProvider.getLocationQuery(context,
						columns, selection, null).toContentValues(context);

				if (map != null) {
					String mapUrl = map
							.getAsString(EntityColumns.MAP_ORIGINAL_FULL_URL);
					byte[] file = map
							.getAsByteArray(EntityColumns.MAP_ORIGINAL_FULL_URL_BINARY);

					return writeBinaryToFile(file, mapUrl);
				}
			} else {
				cursor = DBQueriesProvider.getLocationQuery(context, columns,
						selection, null).toCursor(context);

				if (cursor != null) {

					// if every map needs to be written, iterate through them!

					int urlIndex = 0;
					int fileIndex = 1;
					while (cursor.moveToNext()) {
						String mapUrl = cursor.getString(urlIndex);
						byte[] file = cursor.getBlob(fileIndex);

						writeBinaryToFile(file, mapUrl);
					}

					cursor.close();
					return true;
				}
			}

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			e.printStackTrace();
			return false;
		}
		return false;

	}

	private static boolean writeBinaryToFile(byte[] file, String url) {
		if (!TextUtils.isEmpty(url) && file != null && file.length > 0) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(url)
					.toLowerCase();
			String fileName = url.replace("?", "").replace(":", "")
					.replace("%", "");
			fileName = fileName + "." + extension.toLowerCase();

			try {
				writeBinaryDataToFile(file, fileName);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * An existing file is overwritten. Missing parent directories are created before writing.
	 */
	public static void writeBinaryDataToFile(byte[] data, String fileName)
			throws IOException {
		// Write to the external event assets storage
		File externalBasePath = new File(MultiEventsApplication.getInstance()
				.getExternalEventAssetsStoragePath());
		File file = new File(externalBasePath, fileName);
		if (!file.exists() || file.length() == 0) {
			file.getParentFile().mkdirs();
			if (file.isDirectory()) {
				file.createNewFile();
			}
		}

		FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

}
