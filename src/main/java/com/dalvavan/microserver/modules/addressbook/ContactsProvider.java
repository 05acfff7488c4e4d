/*
 * Reads contacts from the Android contacts provider through the context's ContentResolver.
 * queryContacts picks the base rows, either starred contacts or contacts that have a phone number.
 * For each row it runs a separate query for every requested field: phones, name, note, address,
 * email. groupByLetter buckets the result by initial for the formatters, and loadContactPhoto
 * serves the image command. Each load method opens its own cursor and closes it before returning.
 */
package com.dalvavan.microserver.modules.addressbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

class ContactsProvider {

	private Context context;

	public ContactsProvider(Context context) {
		this.context = context;
	}

	private String logTag = "Adress Book";

	/**
	 * Returns null when the contact has no photo stream or anything fails. The image is stretched
	 * to exactly w by h without keeping its aspect ratio.
	 */
	public Bitmap loadContactPhoto(String id, int w, int h) {
		
		Bitmap photo = null;
		
		Uri personUri = Uri.withAppendedPath(Contacts.CONTENT_URI, id);
		try {
			InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), personUri);
			if (input != null) {
				Bitmap pbitmap = BitmapFactory.decodeStream(input);
				// An undecodable image leaves pbitmap null, so the scaling call throws and the
				// catch returns null.
				photo = Bitmap.createScaledBitmap(pbitmap, w, h, false);
			}
		} catch (Exception e) {
			Log.w(logTag, "no photo for the id:" + id, e);
		}
		
		return photo;
	}

	/**
	 * limit and offset are only passed on to queryContacts. The TreeMap keeps keys sorted, so "#"
	 * comes before "A".
	 */
	public TreeMap<String, ArrayList<Contact>> groupByLetter(
			String fields, int limit, int offset, String category) {
		TreeMap<String, ArrayList<Contact>> builtResult = new TreeMap<String, ArrayList<Contact>>();

		ArrayList<Contact> list = queryContacts(fields, limit, offset, category);

		for (Contact contact : list) {
			// firstName is "" when names were not requested, so the display name decides the
			// bucket.
			String fullname = (contact.firstName.length() > 0) ? contact.firstName
					: contact.displayName;
			// Example: "bob" gives "B"; "émile" gives "É", which is not in A to Z, so it goes
			// under "#".
			String code = fullname.substring(0, 1).toUpperCase(Locale.ENGLISH);
			if (!"ABCDEFGHIJKLMNOPQRSTUVWXYZ".contains(code)) {
				code = "#";
			}
			ArrayList<Contact> row = builtResult.get(code);
			if (row == null) {
				row = new ArrayList<Contact>();
				builtResult.put(code, row);
			}
			row.add(contact);
		}

		return builtResult;
	}

	/**
	 * Keeps one number per type: a later home, mobile or work row overwrites an earlier one. Other
	 * types are ignored, and a failure returns whatever was read so far.
	 */
	public PhoneNumbers loadPhoneNumbers(String contactId) {
		PhoneNumbers phoneNumbers = new PhoneNumbers();
		
		ContentResolver resolver = context.getContentResolver();
		final String[] PROJECTION = new String[] {
				Phone.NUMBER,
				Phone.TYPE,
			};

			Cursor cur = resolver.query(
					Phone.CONTENT_URI,
					PROJECTION, 
					Phone.CONTACT_ID + " = " + contactId,
					null, 
					null);

			try {
				while (cur.moveToNext()) {
					String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
					int phoneType = cur.getInt(cur.getColumnIndex(Phone.TYPE));
					
					if (phoneType == Phone.TYPE_HOME) {
						phoneNumbers.homePhone = number;
					} 
					if (phoneType == Phone.TYPE_MOBILE) {
						phoneNumbers.mobilePhone = number;
					} 
					if (phoneType == Phone.TYPE_WORK) {
						phoneNumbers.workPhone = number;
					}
				}
				cur.close();
			} catch (Exception e) {
				return phoneNumbers;
			} finally {
				cur.close();
			}

		return phoneNumbers;
	}

	/**
	 * Reads only the first postal row; with no row, every field stays "". region receives the
	 * POBOX column and state the REGION column. Any field may become null from the cursor.
	 */
	public Address loadAddress(String contactId) {
		Address result = new Address();

		ContentResolver resolver = context.getContentResolver();

		String[] projection = null;
		String where = Data.CONTACT_ID + " = ?" + " AND " + Data.MIMETYPE
				+ " = ?";
		String[] args = { contactId, StructuredPostal.CONTENT_ITEM_TYPE };
		String order = null;

		Cursor pCur = resolver.query(Data.CONTENT_URI, projection, where, args,
				order);

		if (pCur.moveToFirst()) {
			result.region = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.POBOX));
			result.street = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.STREET));
			result.city = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.CITY));
			result.zipcode = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.POSTCODE));
			result.country = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.COUNTRY));
			result.state = pCur.getString(pCur
					.getColumnIndex(StructuredPostal.REGION));
		}
		pCur.close();

		return result;
	}
	
	/**
	 * Returns the first note row's text, or null when the contact has none.
	 */
	public String loadNote(String contactId) {

		ContentResolver resolver = context.getContentResolver();

		String where = Data.CONTACT_ID + " = ?" + " AND " + Data.MIMETYPE + " = ?";
		String[] args = { contactId, Note.CONTENT_ITEM_TYPE };


		Cursor cur = resolver.query(
				Data.CONTENT_URI, 
				null, 
				where, 
				args, 
				null);
		String result = null;
		if (cur.moveToFirst()) {
			result = cur.getString(cur.getColumnIndex(Note.NOTE));
		}
		cur.close();

		return result;
	}

	/**
	 * Case-insensitive membership test, where == also matches two nulls. Example: fields
	 * "Name,email" matches "name", but "name, email" holds " email", which does not match "email".
	 */
	public boolean in(String[] fieldArray, String fullName) {
		for (String str : fieldArray) {
		   if (str == fullName) return true;
		   if (fullName != null && str.equalsIgnoreCase(fullName)) {
		       return true;
		   }
		}
		return false;
	  }

	public ArrayList<Contact> queryContacts(String fields, int limit, int offset, String category) {
		
		ArrayList<Contact> buildResult = new ArrayList<Contact>();
		
		// build output filed list
		boolean isAll = false;
		String[] fieldArray = null;
		// Null or empty fields means every field. "," splits to an empty array, which also means
		// every field.
		if (fields != null && fields.length() > 0) {
			fieldArray = fields.split(",");
			if (fieldArray.length > 0) {
				isAll = false;
			} else {
				isAll = true;
			}
		} else {
			isAll = true;
		}

		ContentResolver resolver = context.getContentResolver();
		Cursor cur;
		// Favorites are all starred contacts, with or without a phone; every other category is
		// limited to contacts that have a phone number.
		if (category.equalsIgnoreCase("favorites")) {
			final String[] PROJECTION = new String[] {
					BaseColumns._ID,
					"lookup", // PhoneLookup.LOOKUP_KEY,
					Contacts.DISPLAY_NAME,
					Contacts.STARRED
			};
			String SELECTION = Contacts.STARRED + "='1'";
			cur = resolver.query(Contacts.CONTENT_URI, 
					PROJECTION,
					SELECTION,
					null, 
					null);
		} else {
			final String[] PROJECTION = new String[] {
					BaseColumns._ID,
					"lookup", // PhoneLookup.LOOKUP_KEY,
					Contacts.DISPLAY_NAME
			};
			String SELECTION = Contacts.HAS_PHONE_NUMBER + " > ? ";
			String[] SELECTION_ARGS = { "0" };
			cur = resolver.query(Contacts.CONTENT_URI, 
					PROJECTION,
					SELECTION,
					SELECTION_ARGS, 
					null);
		}

		// A null cursor gives an empty list, which groupByLetter turns into an empty map.
		if (cur == null)
			return buildResult;

		int idIndex = cur.getColumnIndex(BaseColumns._ID);
		int nameIndex = cur.getColumnIndex(Contacts.DISPLAY_NAME);

		// scanning
		Contact contact;
		while (cur.moveToNext()) {
			contact = new Contact();
			String contactId = cur.getString(idIndex);
			contact.contactId = contactId;
			String fullName = cur.getString(nameIndex);
			contact.displayName = fullName;
			// phone number
			if (isAll
					|| (!isAll && in(fieldArray, "number"))) {
				contact.phoneNumbers = loadPhoneNumbers(contactId);
			}
			// name
			if (isAll
					|| (!isAll && in(fieldArray, "name"))) {
				// loadName returns display, given, family and middle names, in that order, and
				// never null entries.
				String[] curNames = loadName(contactId);
				contact.firstName = (curNames[1] == null) ? "" : curNames[1];
				contact.lastName = (curNames[2] == null) ? "" : curNames[2];
				// With neither given nor family name, the display name becomes firstName, so
				// sorting and output still have a name.
				if (contact.firstName.equals("") && contact.lastName.equals("")) {
					contact.firstName = fullName;
				}
				contact.middleName = (curNames[3] == null) ? "" : curNames[3];
			}

			if (isAll || (!isAll && in(fieldArray, "notes"))) {
				contact.notes = this.loadNote(contactId);
			}

			if (isAll || (!isAll && in(fieldArray, "address"))) {
				contact.address = loadAddress(contactId);
			}

			if (isAll || (!isAll && in(fieldArray, "web"))) {
				contact.web = this.loadWebsite(contactId);
			}

			// email
			if (isAll || (!isAll && in(fieldArray, "email"))) {
				contact.email = this.loadEmail(contactId);
			}

			buildResult.add(contact);
		}
		cur.close();
		
		return buildResult;
	}

	/**
	 * Values are read by column name, so the order of the projection does not matter. Every null
	 * is turned into "" before returning.
	 */
	private String[] loadName(String contactId) {
		String[] name = new String[] { "", "", "", "" };
		ContentResolver resolver = context.getContentResolver();
		
		String where = Data.MIMETYPE + " = ? "
				+ " AND " + Data.CONTACT_ID + " = ? ";
		String whereParameters[] = new String[] { StructuredName.CONTENT_ITEM_TYPE,
			contactId };
		
		String[] projection = new String[] {
				StructuredName.DISPLAY_NAME,
				StructuredName.FAMILY_NAME,
				StructuredName.GIVEN_NAME,
				StructuredName.MIDDLE_NAME,
		};
		Cursor nameCur = resolver.query(Data.CONTENT_URI,
				projection, where,
				whereParameters,
				null);

		if (nameCur == null) {
			return name;
		}

		if (nameCur.moveToFirst()) {
			name[0] = nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));
			name[1] = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
			name[2] = nameCur.getString(nameCur.getColumnIndex(StructuredName.FAMILY_NAME));
			name[3] = nameCur.getString(nameCur.getColumnIndex(StructuredName.MIDDLE_NAME));
		}
		nameCur.close();

		if (name[0] == null)
			name[0] = "";
		if (name[1] == null)
			name[1] = "";
		if (name[2] == null)
			name[2] = "";
		if (name[3] == null)
			name[3] = "";

		return name;
	}

	/**
	 * Returns the DATA column of the first email row in the provider's default order, or null when
	 * there is none.
	 */
	public String loadEmail(String contactId) {

		ContentResolver resolver = context.getContentResolver();

		Cursor emails = resolver.query(Email.CONTENT_URI, null,
				Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
		String result = null;
		if (emails.moveToFirst()) {
			result = emails.getString(emails.getColumnIndex(Email.DATA));
		}
		emails.close();

		return result;
	}
	
	public String loadWebsite(String contactId) { 
		String result = null;
		return result;
	}
}
