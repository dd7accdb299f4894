package de.CalmeTro.android.resisync.resi;

import android.util.Log;

import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.Reservation;
import de.CalmeTro.android.resisync.TimePeriod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses Resi web-pages to find planned and active reservations.
 */
public final class ResiReader
{
	private static final String TAG = "ResiReader";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG2 = false;

	/**
	 * Pages are decoded as Latin-1. The non-ASCII state and month names only match if the server
	 * sends that charset.
	 */
	private final static String ENCODING = "ISO-8859-1";
	private final static String HtmlTag = "<html>";
	private final static String HeadTag = "<head>";
	private final static String EndHeadTag = "</head>";
	private final static String BodyTag = "<body>";
	/**
	 * Matches <table id="data"> with any whitespace between "table" and "id". It is used
	 * case-insensitively.
	 */
	private final static String TableTagDataPattern = "\\<table\\s+id\\=\"data\"\\>";
	private final static String TheadTag = "<thead>";
	private final static String EndTheadTag = "</thead>";
	private final static String TbodyTag = "<tbody>";
	private final static String EndTbodyTag = "</tbody>";
	private final static String TrTagPrefix = "<tr";
	private final static String TrTagUserReservationClass = "class=\"tdat\"";
	private final static String AllDayDE = "ganztags";
	private final static String AllDayUS = "all day";
	private final static String EndTrTag = "</tr>";

	private final String initialConnectionString;
	private final String reservationsByUsersUriString;
	private final String reservationsByFiUriString;
	private final String userName;

	public ResiReader(final String initialUriTemplate, final String account, final String password,
						final String userName,
						final String reservationsByUsersUriString, final String reservationsByFiUriString)
	{
		this.initialConnectionString = instantiateTemplate(initialUriTemplate, account, password);
		this.reservationsByUsersUriString = reservationsByUsersUriString;
		this.reservationsByFiUriString = reservationsByFiUriString;
		this.userName = userName;
		checkUris();
	}

	private String instantiateTemplate(final String template, final String account, final String password)
	{
		// {0} becomes the account and {1} the password. Single quotes in the template are
		// MessageFormat quoting, so a literal apostrophe must be written twice.
		final MessageFormat mf = new MessageFormat(template);
		final Object[] parameters = { account, password };
		return mf.format(parameters);
	}

	private void checkUris()
	{
		if (initialConnectionString.length() == 0)
		{
			throw new IllegalArgumentException("initial connection URI template empty");
		}
		if (reservationsByUsersUriString.length() == 0)
		{
			throw new IllegalArgumentException("reservations by users URI empty");
		}
		if (reservationsByFiUriString.length() == 0)
		{
			throw new IllegalArgumentException("reservations by FI URI empty");
		}
	}

	/**
	 * Connects to the initial URI to log in.
	 * @param reservations container to post errors in case of connection problems.
	 * @return Returns a valid OkHttp client object if login was successful,
	 * else NULL.
	 */
	private OkHttpClient login(final Reservations reservations)
	{
			// A client counts as logged in once the initial URI answers with a 2xx status, and the
			// session then lives only in its cookie jar. An IOException returns null and adds an
			// error.
			OkHttpClient httpClient = null;
			final MyCookieJar cookieJar = new MyCookieJar();
			final OkHttpClient client = new OkHttpClient.Builder()
					.cookieJar(cookieJar)
					.build();
			final Request request = new Request.Builder()
					.url(initialConnectionString)
					.build();

			// connect to initial URI for login:
			final Call call = client.newCall(request);
			boolean ok = false;
			try (Response response = call.execute())
			{
				ok = response.isSuccessful();
				if (!ok)
				{
					reservations.addError("Initial HTTP connect failed: " + response.message());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				reservations.addError("Initial HTTP connect failed: " + e.getMessage());
			}
			if (ok)
			{
				httpClient = client;
			}
			return httpClient;
		}

	/**
	 * Reads planned and active bookings of current user.
	 * @return Returns a Reservations container object with info and error texts.
	 */
	public Reservations readReservations(final boolean resiReadUserReservations,
											final boolean resiReadFlightInstructorReservations)
	{
		final Reservations reservations = new Reservations();
		try
		{
			boolean readReservations = false;
			OkHttpClient client = login(reservations);
			if (client != null)
			{
				readReservations = true;
			}
			if (readReservations && resiReadUserReservations)
			{
				final Request request = new Request.Builder()
						.url(this.reservationsByUsersUriString)
						.build();
				final Call call = client.newCall(request);
				// The body is parsed inside this block because closing the Response closes its
				// stream.
				try (Response response = call.execute())
				{
					final boolean ok = response.isSuccessful();
					if (ok)
					{
						readReservations(response.body(), false, reservations);
					}
					else
					{
						reservations.addError("HTTP to revervations by user page failed: " + response.message());
					}
				}
			}

			// The FI page is read through a second, fresh login with its own cookie jar. This
			// login runs even when only the user page was requested, and if it fails its error is
			// added again.
			client = login(reservations);
			readReservations = client != null;
			if (readReservations && resiReadFlightInstructorReservations)
			{
				final Request request = new Request.Builder()
						.url(this.reservationsByFiUriString)
						.build();
				final Call call = client.newCall(request);
				try (Response response = call.execute())
				{
					final boolean ok = response.isSuccessful();
					if (ok)
					{
						readReservations(response.body(), true, reservations);
					}
					else
					{
						reservations.addError("HTTP to revervations by FI page failed: " + response.message());
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reservations.addError("Reading reservations failed: " + e.getMessage());
		}
		return reservations;
	}

	/**
	 * Gets current reservations and adds them to the passed list as items.
	 * @param responseData containing booking info as html response-body
	 * @param flightInstructorPage If true, the page is read as reservations by flight instructor.
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private void readReservations(final ResponseBody responseData,
									final boolean flightInstructorPage, final Reservations reservations)
																throws IllegalStateException, IOException
	{
		final List<Reservation> receivedReservations = new ArrayList<Reservation>();
		final List<String> errors = new ArrayList<String>();

		if (responseData != null)
		{
			try (InputStream instream = responseData.byteStream())
			{
				try (InputStreamReader reader = new InputStreamReader(instream, ENCODING))
				{
					try (BufferedReader bufReader = new BufferedReader(reader))
					{
						/* <html> */
						String oneLine = "";
						// The tags must appear in this order, because each step searches only the
						// remainder returned by the previous one. A missing tag throws
						// IOException, and no entry for this page reaches reservations.
						oneLine = skip(bufReader, oneLine, HtmlTag);
						/* <head> */
						oneLine = skip(bufReader, oneLine, HeadTag);
						/* </head> */
						oneLine = skip(bufReader, oneLine, EndHeadTag);
						/* <body> */
						oneLine = skip(bufReader, oneLine, BodyTag);
						/* <table id="data"> */
						oneLine = skipPattern(bufReader, oneLine, TableTagDataPattern);
						/* <thead> */
						oneLine = skip(bufReader, oneLine, TheadTag);
						/* </thead> */
						oneLine = skip(bufReader, oneLine, EndTheadTag);
						/* <tbody> */
						oneLine = skip(bufReader, oneLine, TbodyTag);

						boolean nameMatch = false;
						while (true)
						{
							String name;
							TableSearchResult searchResult = searchInTablePatternWithName(bufReader,
									oneLine, TableRowWithNamePattern);
							name = searchResult.name;
							oneLine = searchResult.line;
							// equals is exact, so case and whitespace in the name cell must match
							// userName. If </tbody> comes first, nothing is read from this page
							// and no error is recorded.
							nameMatch = userName.equals(name);
							if (nameMatch || searchResult.endOfTableReached)
							{
								break;
							}
						}

						if (nameMatch)
						{
							if (flightInstructorPage)
							{
								oneLine = getFiReservations(bufReader, oneLine, receivedReservations,
										errors);
							}
							else
							{
								oneLine = getReservations(bufReader, oneLine, receivedReservations,
										errors);
							}
						}
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}

		reservations.addReservations(receivedReservations);
		reservations.addErrors(errors);
	}

	/**
	 * Skips input text until a token was found in the concatenated text of the current buffered
	 * line plus all subsequent text lines of the input buffer.
	 * @param bufReader should provide more HTML lines after current one.
	 * @param oneLine first text line is in this buffer.
	 * @param tokenToFind is looked for using lowercase letters only.
	 * @return Returns a part of the text line starting after the found token.
	 * @throws IOException
	 */
	private String skip(final BufferedReader bufReader, final String oneLine,
							final String tokenToFind) throws IOException
	{
		boolean found;
		int toIndex = 0;
		int index;
		String lowerText = oneLine;

		do
		{
			if (lowerText != null)
			{
				// The first line is searched as passed, while every later line is lowercased, so
				// tokens must be lowercase. For example, the line "<html><head>" with token
				// "<html>" returns "<head>".
				index = lowerText.indexOf(tokenToFind, toIndex);
				found = index >= 0;
				if (found)
				{
					toIndex = index + tokenToFind.length();
				}
				else
				{
					lowerText = bufReader.readLine();
					lowerText = lowerText == null ? null : lowerText.toLowerCase(Locale.US);
					toIndex = 0;
				}
			}
			else
			{
				found = false;
			}
		}
		while (lowerText != null && !found);
		if (lowerText == null || !found)
		{
			throw new IOException("Unexpected end of stream while searching " + tokenToFind);
		}
		return lowerText.substring(toIndex);
	}

	/**
	 * This is equal to skip() but allows to search by a case-insensitive pattern.
	 * @param bufReader should provide more HTML lines after current one.
	 * @param oneLine first text line is in this buffer.
	 * @param patternToFind is looked for case-insensitively.
	 * @return Returns a part of the text line starting after the found pattern.
	 * @throws IOException
	 */
	private String skipPattern(final BufferedReader bufReader, final String oneLine,
								final String patternToFind) throws IOException
	{
		// Only the passed line is lowercased. Later lines keep their case, which the
		// case-insensitive pattern tolerates, so the returned remainder may be mixed case.
		String lowerText = oneLine.toLowerCase(Locale.US);
		boolean found;
		Pattern pattern = Pattern.compile(patternToFind, Pattern.CASE_INSENSITIVE);
		Matcher matcher;
		int toIndex = 0;

		do
		{
			matcher = pattern.matcher(lowerText);
			found = matcher.find(toIndex);
			if (found)
			{
				toIndex = matcher.end();
			}
			else
			{
				lowerText = bufReader.readLine();
				toIndex = 0;
			}
		}
		while (lowerText != null && !found);
		if (lowerText == null || !found)
		{
			throw new IOException("Unexpected end of stream while searching " + patternToFind);
		}
		return lowerText.substring(toIndex);
	}

	private static class TableSearchResult
	{
		final String line;
		final String name;
		final boolean endOfTableReached;
		TableSearchResult(String line, String name, boolean endOfTableReached)
		{
			this.line = line;
			this.name = name;
			this.endOfTableReached = endOfTableReached;
		}
	}

	/**
	 * This version searches the table body up to </tbody> for the passed
	 * pattern with a group.
	 * @param bufReader should provide more HTML lines after current one.
	 * @param oneLine first text line is in this buffer.
	 * @param patternToFind is looked for case-insensitively.
	 * @return Returns a part of the text line starting after the found pattern or after the end
	 * 		of the table body. Returns also the group text from the pattern and information,
	 * 		whether end of table was reached before pattern was found.
	 * @throws IOException
	 */
	private TableSearchResult searchInTablePatternWithName(final BufferedReader bufReader,
															final String oneLine,
															final String patternToFind)
																		throws IOException
	{
		String lowerText = oneLine.toLowerCase(Locale.US);
		boolean found;
		Pattern pattern = Pattern.compile(patternToFind, Pattern.CASE_INSENSITIVE);
		Matcher matcher;
		int toIndex = 0;
		int endIndex;
		String name = null;
		boolean endOfTable = false;
		final String tbodyEndTag = EndTbodyTag.toLowerCase(Locale.US);

		do
		{
			// On each line the name row is tried before </tbody>. When </tbody> is hit, name stays
			// null and the text after the tag is returned.
			matcher = pattern.matcher(lowerText);
			found = matcher.find(toIndex);
			if (found)
			{
				toIndex = matcher.end();
				name = matcher.group(1);
			}
			else
			{
				endIndex = lowerText.indexOf(tbodyEndTag, toIndex);
				endOfTable = endIndex >= 0;
				if (endOfTable)
				{
					toIndex = endIndex + tbodyEndTag.length();
				}
				else
				{
					lowerText = bufReader.readLine();
					toIndex = 0;
				}
			}
		}
		while (!endOfTable && lowerText != null && !found);
		if (!endOfTable && (lowerText == null || !found))
		{
			throw new IOException("Unexpected end of stream while searching in tbody  " + patternToFind);
		}
		return new TableSearchResult(lowerText.substring(toIndex), name, endOfTable);
	}

	/**
	 * Six cells per row: group 1 is the date inside a link, 2 the time, 3 the call sign, 4 the
	 * remark, the fifth cell is ignored, and 5 is the state from the sixth cell's title attribute.
	 * The greedy .* parts rely on the text holding exactly one row.
	 */
	private final static String UserReservationPattern =
			"\\s*<td.*>\\s*<a.*>\\s*(.+)</a>\\s*</td>\\s*<td.*>(.+)</td>\\s*<td.*>(.*)</td>\\s*<td.*>(.*)</td>\\s*<td.*>.*</td>\\s*<td.*title=\"(.*)\">.*</td>";

	/**
	 * Reads all reservations from bufReader and adds them to passed Reservation container.
	 * @param bufReader
	 * @param oneLine input from current line, maybe <tr tag.
	 * @param receivedReservations will contain all successfully read reservations.
	 * @param errors will contain the messages of reservations that could not be parsed.
	 * @return Returns the rest of the text line after the last read table row.
	 * @throws IOException
	 */
	private String getReservations(final BufferedReader bufReader, final String oneLine,
									final List<Reservation> receivedReservations,
									final List<String> errors)	throws IOException
	{
		boolean endOfReservations = false;
		final Pattern reservationPattern = Pattern.compile(UserReservationPattern,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher;
		String lowerText = oneLine.toLowerCase(Locale.US);
		String line;
		boolean trFound;

		// The loop ends at the next name row or at the end of the table body.
		do
		{
			final StringBuilder oneReservation = new StringBuilder();
			final ReservationSearchResult searchResult = readUserReservationTableRow(bufReader,
					lowerText, oneReservation);
			lowerText = searchResult.line;
			endOfReservations = searchResult.endOfReservations;
			trFound = searchResult.reservationFound;

			if (!endOfReservations && trFound)
			{
				line = oneReservation.toString();
				matcher = reservationPattern.matcher(line);
				if (matcher.find(0))
				{
					try
					{
						final Date date = parseReservationDate(matcher.group(1));
						final TimePeriod timePeriod = parseReservationTime(matcher.group(2));
						timePeriod.setDate(date);
						final String callSign = parseNonWhitespace(matcher.group(3)).toUpperCase(Locale.US);
						final String remark = parseRemark(matcher.group(4));
						final String state = parseNonWhitespace(matcher.group(5)).toLowerCase(Locale.US);
						final Reservation reservation = new Reservation(timePeriod, callSign, stateToCode(state), remark);
						receivedReservations.add(reservation);
					}
					catch (final ParseException e)
					{
						errors.add(e.getMessage());
					}
				}
			}
		}
		while (!endOfReservations);
		return lowerText;
	}

	private static class ReservationSearchResult
	{
		final String line;
		final boolean reservationFound;
		final boolean endOfReservations;
		ReservationSearchResult(String line, boolean reservationFound, boolean endOfReservations)
		{
			this.line = line;
			this.reservationFound = reservationFound;
			this.endOfReservations = endOfReservations;
		}
	}

	private ReservationSearchResult readUserReservationTableRow(final BufferedReader bufReader,
										final String oneLine, final StringBuilder oneReservation)
			throws IOException
	{
		boolean reservationFound = false;
		// a row with the name class marks the start of the next user's block, and </tbody> the end
		// of the last one
		boolean endOfReservations = false;
		String lowerText = oneLine.toLowerCase(Locale.US);
		final TableSearchResult trSearchResult = searchInTablePatternWithName(bufReader, lowerText,
				"(" + TrTagPrefix + ")");
		if (trSearchResult.endOfTableReached)
		{
			return new ReservationSearchResult(trSearchResult.line, false, true);
		}
		lowerText = trSearchResult.line;
		{
			lowerText = skipWhitespace(bufReader, lowerText);
			// What follows "<tr" is either '>' for a plain row, the name-row class, or other
			// attributes.
			if (lowerText.charAt(0) == '>')
			{
				lowerText = lowerText.substring(1);
			}
			else
			{
				// Only the exact text class="tdat" after "<tr" and whitespace counts as a name
				// row. Any other attribute makes this an ordinary reservation row whose attributes
				// are skipped.
				endOfReservations = lowerText.startsWith(TrTagUserReservationClass);
				if (endOfReservations)
				{
					lowerText = lowerText.substring(TrTagUserReservationClass.length());
					lowerText = skipWhitespace(bufReader, lowerText);
					if (lowerText.charAt(0) != '>')
					{
						throw new IOException("end of tag '>' expected but found " + lowerText);
					}
					lowerText = lowerText.substring(1);
				}
				else
				{
					// skipToEndOfTag returns text starting at the '>' itself, so the collected row
					// begins with '>'. The reservation patterns use find, not a full match, so
					// this leading character does no harm.
					lowerText = skipToEndOfTag(bufReader, lowerText);
				}
			}
		}
		int toIndex = 0;
		int index;
		String line;

		// A row may span several lines. The pieces are joined without line breaks, so the patterns
		// see one line and '.' can cover what were separate lines. Lines read here keep their
		// case, so only a lowercase </tr> ends the row. If the stream ends first, reservationFound
		// is false and the returned line is null.
		do
		{
			index = lowerText.indexOf(EndTrTag, toIndex);
			reservationFound = index >= 0;
			if (reservationFound)
			{
				final int endIndex = index + EndTrTag.length();
				line = lowerText.substring(0, index);
				oneReservation.append(line);
				toIndex = 0;
				lowerText = lowerText.substring(endIndex);
			}
			else
			{
				oneReservation.append(lowerText);
				lowerText = bufReader.readLine();
			}
		}
		while (!reservationFound && lowerText != null);
		return new ReservationSearchResult(lowerText, reservationFound, endOfReservations);
	}

	private String skipWhitespace(final BufferedReader bufReader, final String oneLine)
																throws IOException
	{
		int len;
		int index = 0;
		String line = oneLine;
		boolean insideWhitespace;
		boolean outsideLine;

		do
		{
			len = line.length();
			while (index < len && Character.isWhitespace(line.charAt(index)))
			{
				++index;
			}
			outsideLine = index >= len;
			if (outsideLine)
			{
				line = bufReader.readLine();
				index = 0;
			}
			// Whitespace is skipped across line ends. The rest is returned lowercased, or "" at
			// the end of the stream.
			insideWhitespace = line != null && Character.isWhitespace(line.charAt(index));
		}
		while (insideWhitespace);
		String result = "";
		if (line != null)
		{
			result = line.substring(index).toLowerCase(Locale.US);
		}
		return result;
	}

	private String skipToEndOfTag(final BufferedReader bufReader, final String oneLine)
			throws IOException
	{
		int len;
		int index = 0;
		String line = oneLine;
		boolean insideTag;
		boolean outsideLine;

		do
		{
			len = line.length();
			while (index < len && line.charAt(index) != '>')
			{
				++index;
			}
			outsideLine = index >= len;
			if (outsideLine)
			{
				line = bufReader.readLine();
				index = 0;
			}
			// Scans across line ends to the next '>'. The result starts at that '>', lowercased,
			// or is "" at the end of the stream.
			insideTag = line != null && line.charAt(index) != '>';
		}
		while (insideTag);
		String result = "";
		if (line != null)
		{
			result = line.substring(index).toLowerCase(Locale.US);
		}
		return result;
	}

	/**
	 * Expects digits, then letters, then digits, and skips anything between them. The day must be
	 * followed by a non-digit and the month by a non-letter, but the year may end the text.
	 * Character.isLetter also accepts umlauts, so "märz" stays one token.
	 */
	private Date parseReservationDate(final String date) throws ParseException
	{
		int dayStartIndex;
		int dayEndIndex;
		int monthStartIndex;
		int monthEndIndex;
		int yearStartIndex;
		int yearEndIndex;

		/* Get day: */
		dayStartIndex = skipToDigit(date, 0);
		dayEndIndex = dayStartIndex < 0 ? -1 : skipToNonDigit(date, dayStartIndex);
		if (dayStartIndex < 0 || dayEndIndex < 0)
		{
			throw new ParseException("Cannot parse day in: " + date, 0);
		}
		final int day = Integer.parseInt(date.substring(dayStartIndex, dayEndIndex));

		/* Get month: */
		monthStartIndex = skipToLetter(date, dayEndIndex);
		monthEndIndex = monthStartIndex < 0 ? -1 : skipToNonLetter(date, monthStartIndex);
		if (monthStartIndex < 0 || monthEndIndex < 0)
		{
			throw new ParseException("Cannot parse month in: " + date, dayStartIndex);
		}
		final String month = date.substring(monthStartIndex, monthEndIndex);

		/* Get year: */
		yearStartIndex = skipToDigit(date, monthEndIndex);
		yearEndIndex = yearStartIndex < 0 ? -1 : skipToNonDigit(date, yearStartIndex);
		if (yearStartIndex < 0)
		{
			throw new ParseException("Cannot parse year in: " + date, monthStartIndex);
		}
		final int year = Integer.parseInt(yearEndIndex < 0
						? date.substring(yearStartIndex) : date.substring(yearStartIndex,
																yearEndIndex));
		return createDate(day, month, year);
	}

	private Date createDate(final int day, final String month, final int year)
			throws ParseException
	{
		// The calendar starts at the current instant, so hours, minutes and seconds are those of
		// now. It is lenient, so a day past the month's end rolls into the next month, and the
		// order of the set calls does not matter.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.YEAR, year);
		final DateFormatSymbols symbolsDeviceDefault = new DateFormatSymbols(Locale.getDefault());
		final String[] monthNamesDeviceDefault = symbolsDeviceDefault.getMonths();
		final DateFormatSymbols symbolsDe = new DateFormatSymbols(Locale.GERMANY);
		final String[] monthNamesDe = symbolsDe.getMonths();
		final DateFormatSymbols symbolsUs = new DateFormatSymbols(Locale.US);
		final String[] monthNamesUs = symbolsUs.getMonths();

		/* Search month name in all month name lists: */
		int monthIndex = 0;
		// Each index is tried in all four lists at once, so it equals Calendar.MONTH, 0 for
		// January. GermanMonth has 13 entries, the last empty, to line up with getMonths(), which
		// returns 13 names with the last one empty. An empty month cannot reach here, because
		// skipToLetter requires a letter. Case is ignored, as the row text may be lowercased.
		while (monthIndex < monthNamesDeviceDefault.length &&
						!monthNamesDeviceDefault[monthIndex].equalsIgnoreCase(month) &&
						!monthNamesDe[monthIndex].equalsIgnoreCase(month) &&
						!monthNamesUs[monthIndex].equalsIgnoreCase(month) &&
						!GermanMonth[monthIndex].equalsIgnoreCase(month))
		{
			++monthIndex;
		}

		if (monthIndex >= monthNamesDeviceDefault.length)
		{
			throw new ParseException("Cannot parse month: " + month, 0);
		}
		calendar.set(Calendar.MONTH, monthIndex);
		return calendar.getTime();
	}

	/**
	 * returns the index of the first digit at or after startIndex or -1;
	 */
	private int skipToDigit(final String text, int startIndex)
	{
		final int len = text.length();
		while (startIndex < len && !Character.isDigit(text.charAt(startIndex)))
		{
			++startIndex;
		}
		return startIndex >= len ? -1 : startIndex;
	}

	/**
	 * returns the index of the first non-digit at or after startIndex or -1;
	 */
	private int skipToNonDigit(final String text, int startIndex)
	{
		final int len = text.length();
		while (startIndex < len && Character.isDigit(text.charAt(startIndex)))
		{
			++startIndex;
		}
		// -1 is also returned when the digits run to the end of the text. This is why the year and
		// the end minute accept -1 and take the rest of the text.
		return startIndex >= len ? -1 : startIndex;
	}

	/**
	 * returns the index of the first letter at or after startIndex or -1;
	 */
	private int skipToLetter(final String text, int startIndex)
	{
		final int len = text.length();
		while (startIndex < len && !Character.isLetter(text.charAt(startIndex)))
		{
			++startIndex;
		}
		return startIndex >= len ? -1 : startIndex;
	}

	/**
	 * returns the index of the first non-letter at or after startIndex or -1;
	 */
	private int skipToNonLetter(final String text, int startIndex)
	{
		final int len = text.length();
		while (startIndex < len && Character.isLetter(text.charAt(startIndex)))
		{
			++startIndex;
		}
		return startIndex >= len ? -1 : startIndex;
	}

	/**
	 * returns the index of the first whitespace at or after startIndex or -1;
	 */
	private int skipToWhitespace(final String text, int startIndex)
	{
		final int len = text.length();
		while (startIndex < len && !Character.isWhitespace(text.charAt(startIndex)))
		{
			++startIndex;
		}
		return startIndex >= len ? -1 : startIndex;
	}

	/**
	 * For example, "08:00 - 10:30" gives a start of 8:00 and an end of 10:30 on today's date. The
	 * start minute must be followed by a non-digit, but the end minute may end the text. Text
	 * without digits counts as all day only if, from its first letter on, it equals "ganztags" or
	 * "all day".
	 */
	private TimePeriod parseReservationTime(final String time) throws ParseException
	{
		int hourStartIndex;
		int hourEndIndex;
		int minuteStartIndex;
		int minuteEndIndex;
		int hour;
		int minute;

		/* Get start hour: */
		hourStartIndex = skipToDigit(time, 0);
		hourEndIndex = hourStartIndex < 0 ? -1 : skipToNonDigit(time, hourStartIndex);
		if (hourStartIndex < 0 || hourEndIndex < 0)
		{
			final String suffixed_text = time.substring(skipToLetter(time, 0))
																	.toLowerCase(Locale.US);
			if (AllDayDE.equals(suffixed_text) || AllDayUS.equals(suffixed_text))
			{
				return new TimePeriod();
			}
			throw new ParseException("Cannot parse start time hour in: " + time, 0);
		}
		hour = Integer.parseInt(time.substring(hourStartIndex, hourEndIndex));

		/* Get start minute: */
		minuteStartIndex = skipToDigit(time, hourEndIndex);
		if (minuteStartIndex < 0)
		{
			minuteEndIndex = -1;
		}
		else
		{
			minuteEndIndex = skipToNonDigit(time, minuteStartIndex);
		}
		if (minuteStartIndex < 0 || minuteEndIndex < 0)
		{
			throw new ParseException("Cannot parse start time minutes in: " + time,
						hourStartIndex);
		}
		minute = Integer.parseInt(time.substring(minuteStartIndex, minuteEndIndex));

		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Date startTime = calendar.getTime();

		/* Start of end time ... */

		/* Get end hour: */
		hourStartIndex = skipToDigit(time, minuteEndIndex);
		hourEndIndex = hourStartIndex < 0 ? -1 : skipToNonDigit(time, hourStartIndex);
		if (hourStartIndex < 0 || hourEndIndex < 0)
		{
			throw new ParseException("Cannot parse end time hours in: " + time, minuteStartIndex);
		}
		hour = Integer.parseInt(time.substring(hourStartIndex, hourEndIndex));

		/* Get end minute: */
		minuteStartIndex = skipToDigit(time, hourEndIndex);
		minuteEndIndex = minuteStartIndex < 0 ? -1 : skipToNonDigit(time, minuteStartIndex);
		if (minuteStartIndex < 0)
		{
			throw new ParseException("Cannot parse end time minutes in: " + time, hourStartIndex);
		}
		minute = Integer.parseInt(minuteEndIndex < 0
						? time.substring(minuteStartIndex) : time.substring(minuteStartIndex,
																minuteEndIndex));

		// The calendar still holds second and millisecond zero from the start time, so the end
		// time is in whole minutes too.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return new TimePeriod(startTime, calendar.getTime());
	}

	/**
	 * Starts at the first letter, not the first non-whitespace character, so leading digits and
	 * punctuation are dropped; " 4ab-12 x" gives "ab-12". The state is also read through here.
	 */
	private String parseNonWhitespace(final String text) throws ParseException
	{
		final int startIndex = skipToLetter(text, 0);
		final int endIndex = startIndex < 0 ? -1 : skipToWhitespace(text, startIndex);
		if (startIndex < 0)
		{
			throw new ParseException("Cannot parse call-sign in: " + text, 0);
		}
		return endIndex < 0 ? text.substring(startIndex) : text.substring(startIndex, endIndex);
	}

	private final static String HtmlCharEntityPattern = "&(\\w+);";

	/**
	 * Each named entity such as "&nbsp;" becomes one space before trimming. Numeric entities like
	 * "&#228;" stay unchanged because \w does not match '#'.
	 */
	private String parseRemark(final String remark)
	{
		return remark.replaceAll(HtmlCharEntityPattern, " ").trim();
	}

	/**
	 * Seven cells: group 1 date, 2 time, 3 extra remarks, 4 call sign, 5 remark, the sixth cell
	 * ignored, 6 state from the last cell's title. Unlike the user pattern, the third cell must
	 * not be empty.
	 */
	private final static String FiReservationPattern =
			"\\s*<td.*>\\s*<a.*>\\s*(.+)</a>\\s*</td>\\s*<td.*>(.+)</td>\\s*" +
			"\\s*<td.*>(.+)</td>\\s*<td.*>(.*)</td>\\s*<td.*>(.*)</td>\\s*<td.*>.*</td>\\s*" +
			"<td.*title=\"(.*)\">.*</td>";

	/**
	 * Reads all reservations from bufReader and adds them to the given list.
	 * @param bufReader
	 * @param oneLine
	 * @return Returns the rest of the text line after the last read table row.
	 * @throws IOException
	 */
	private String getFiReservations(final BufferedReader bufReader, final String oneLine,
			final List<Reservation> receivedReservations, final List<String> errors)
			throws IOException
	{
		boolean endOfReservations = false;
		final Pattern reservationPattern = Pattern.compile(FiReservationPattern,
															Pattern.CASE_INSENSITIVE);
		Matcher matcher;
		String lowerText = oneLine.toLowerCase(Locale.US);
		String line;
		boolean trFound;

		do
		{
			final StringBuilder oneReservation = new StringBuilder();
			final ReservationSearchResult searchResult = readUserReservationTableRow(bufReader,
					lowerText, oneReservation);
			lowerText = searchResult.line;
			endOfReservations = searchResult.endOfReservations;
			trFound = searchResult.reservationFound;

			if (!endOfReservations && trFound)
			{
				line = oneReservation.toString();
				matcher = reservationPattern.matcher(line);
				if (matcher.find(0))
				{
					try
					{
						final Date date = parseReservationDate(matcher.group(1));
						final TimePeriod timePeriod = parseReservationTime(matcher.group(2));
						timePeriod.setDate(date);
						final String remarks = matcher.group(3);
						final String callSign = parseNonWhitespace(matcher.group(4)).toUpperCase(Locale.US);
						final String remark = parseRemark(matcher.group(5));
						final String state = parseNonWhitespace(matcher.group(6)).toLowerCase(Locale.US);
						final Reservation reservation = new Reservation(timePeriod, callSign, stateToCode(state), remark, remarks);
						receivedReservations.add(reservation);
					}
					catch (final ParseException e)
					{
						errors.add(e.getMessage());
					}
				}
			}
		}
		while (!endOfReservations);
		return lowerText;
	}

	private final static String BOOKED = "gebucht";
	private final static String WAITING = "warteliste";
	private final static String FLYING = "abgeholt";
	private final static String BLOCKED = "blockiert";
	private final static String BACK = "zur\u00fcckgebracht";

	/**
	 * Prefix match on the lowercased state: blockiert 0, gebucht 1, warteliste 2, zurückgebracht
	 * 3, abgeholt 4. Any other text is logged and mapped to 1, like gebucht. No prefix starts
	 * another, so the order of the checks does not matter.
	 */
	private int stateToCode(final String state)
	{
		int resultCode = IReservation.BLOCKED;
		if (state.startsWith(BOOKED))
		{
			resultCode = IReservation.BOOKED;
		}
		else if (state.startsWith(WAITING))
		{
			resultCode = IReservation.WAITING;
		}
		else if (state.startsWith(FLYING))
		{
			resultCode = IReservation.FLYING;
		}
		else if (state.startsWith(BLOCKED))
		{
			resultCode = IReservation.BLOCKED;
		}
		else if (state.startsWith(BACK))
		{
			resultCode = IReservation.BACK;
		}
		else
		{
			Log.d(TAG, "-------------> default state " + state);
			resultCode = IReservation.BOOKED;
		}
		return resultCode;
	}

	/**
	 * A name row must sit on one line, from <tr class="tdat"> to </tr>, because
	 * searchInTablePatternWithName matches line by line. With greedy .+, group 1 runs to the last
	 * </td> on that line.
	 */
	private final static String TableRowWithNamePattern =
			"\\<tr\\s+class\\=\"tdat\"\\>\\s*\\<td.*\\>(.+)\\<\\/td\\>\\s*\\<\\/tr\\>";

	private final static String[] GermanMonth =
			{
					"Januar",
					"Februar",
					"M\u00e4rz",
					"April",
					"Mai",
					"Juni",
					"Juli",
					"August",
					"September",
					"Oktober",
					"November",
					"Dezember",
					""
			};

	/**
	 * Holds cookies to keep user identity.
	 *
	 */
	private static class MyCookieJar implements CookieJar
	{
		/**
		 * Keeps only the cookie list of the latest response, replacing earlier ones, and sends it
		 * with every request whatever the URL. Each login creates its own jar, so different
		 * clients never share cookies.
		 */
		private List<Cookie> cookies;

		@Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies)
		{
			this.cookies = cookies;
		}

		@Override public List<Cookie> loadForRequest(HttpUrl url)
		{
			return cookies != null ?
							cookies : new ArrayList<Cookie>();
		}
	}
}
