/*
 * Exports one tenant's social data for a creation-date window into three UTF-8 CSV files under a
 * relative "csv" directory: an author dataset, a place dataset and an events dataset. Each create
 * method prepares its statements on the caller's connection, writes a fixed header, then streams
 * one fully quoted row per result, starting each row with a newline so the file has no trailing
 * newline. The author and place exports run a per-row relation counter query for extra counts,
 * while the events export runs five queries in a fixed order into one file. validateString and
 * formatDate clean names and dates for every row, and the delete methods remove the files.
 */
package com.welrelia.analytics.imp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SocialGDData {
	/**
	 * Milliseconds passed to Thread.sleep each time the row counter reaches a multiple of
	 * SLEEP_EACH_RECORDS, so a long export yields briefly at regular intervals.
	 */
	private final static long SLEEP = 100L;
	/**
	 * Pause interval tested with a modulo on the running row count, so the log line and the pause
	 * happen after rows 250, 500, 750 and so on.
	 */
	private final static long SLEEP_EACH_RECORDS=250L;
	/**
	 * Every field is wrapped in this quote character, which is why validateString turns embedded
	 * double quotes into single quotes before a name is written.
	 */
	private static final String QUOTE = "\"";
	private static final String NEWLINE = "\n";
	private static final String delimiter = ",";
	/**
	 * Upper bound in epoch milliseconds; formatDate replaces any later date with this value before
	 * formatting.
	 */
	private static final long GD_MAX_DATE=2556097470419L;
	/**
	 * Date-only pattern, so a value on 5 March 2020 at any hour prints as 2020-03-05. The pattern
	 * works in the default time zone.
	 */
	private static final DateFormat DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Reads the stored count for one social, tenant and relation type. Callers bind the first two
	 * parameters once per social and rebind only the third, reading just the first row, so a
	 * missing row leaves the count at its default of 0.
	 */
	private final static String SQL_RELATIONS =
			"select "+
		    "RELATIONQUANTITY "+
			"from "+
		    "SOCIALRELATIONCOUNTER "+
			"where "+
		    "SOCIALID = ? and "+
		    "TENANTID =? and "+
		    "RELATIONTYPE = ?";

	/**
	 * Socials of one tenant with a given type, either of two states, a given hidden value, and a
	 * creation date between both bounds inclusive; parameters 1 to 7 are bound in that order by
	 * createAuthorCSV.
	 */
	private final static String SQL_SOCIAL =
			"select\n"+
			"  s.ID,\n"+
			"  s.NAME,\n"+
			"  s.CREATIONDATE,\n"+
			"  s.LASTUPDATEDATE\n"+
			" from\n"+
			"  SOCIAL s\n"+
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  s.TYPE = ? and\n"+
			"  (s.STATE = ? or s.STATE = ?) and\n"+
			"  s.HIDDEN = ? and \n"+
			"  s.CREATIONDATE >=  ? and\n"+
			"  s.CREATIONDATE <= ?";
	
	/**
	 * Like SQL_SOCIAL but accepts four type values and has no hidden filter; it also returns the
	 * type, hidden, private-content and approval flags that createPlaceCSV turns into columns.
	 */
	private final static String SQL_PLACE =
			"select\n"+
			"  s.ID,\n"+
			"  s.NAME,\n"+
			"  s.CREATIONDATE,\n"+
			"  s.LASTUPDATEDATE,\n"+
			"  s.TYPE,\n"+
			"  s.HIDDEN,\n"+
			"  s.PRIVATECONTENT,\n"+
			"  s.APPROVALREQUIRED\n"+
			" from\n"+
			"  SOCIAL s\n"+
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  (s.TYPE = ? or s.TYPE = ? or s.TYPE = ? or s.TYPE = ?) and\n"+
			"  (s.STATE = ? or s.STATE = ?) and\n"+
			"  s.CREATIONDATE >=  ? and\n"+
			"  s.CREATIONDATE <= ?";

	/**
	 * Joins each like to its sociable and filters tenant and date on the sociable, so a like is
	 * selected by when the liked item was created, not when the like was made.
	 */
	private final static String SQL_LIKE =
			"select\n"+
			"  l.ID,\n"+
			"  l.USER_ID,\n"+
			"  s.SOCIAL_ID,\n"+
			"  l.SOCIABLE_ID,\n"+
			"  s.SOCIABLETYPE,\n"+
			"  s.CREATIONDATE\n"+
			" from\n"+
			"  SOCIABLELIKE l,\n"+
			"  SOCIABLE s\n"+
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  s.CREATIONDATE >=  ? and\n"+
			"  s.CREATIONDATE <=  ? and\n"+
			"  s.ID = l.SOCIABLE_ID\n";

	/**
	 * Same shape and filtering as SQL_LIKE, applied to shares; the date window again applies to
	 * the shared sociable's creation date.
	 */
	private final static String SQL_SHARE =
			"select\n"+
			"  l.ID,\n"+
			"  l.USER_ID,\n"+
			"  s.SOCIAL_ID,\n"+
			"  l.SOCIABLE_ID,\n"+
			"  s.SOCIABLETYPE,\n"+
			"  s.CREATIONDATE\n"+
			" from\n"+
			"  SOCIABLESHARE l,\n"+
			"  SOCIABLE s\n"+
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  s.CREATIONDATE >=  ? and\n"+
			"  s.CREATIONDATE <=  ? and\n"+
			"  s.ID = l.SOCIABLE_ID\n";
	
	/**
	 * Unlike the like and share queries, the date window and the returned CREATIONDATE come from
	 * the denouncement row itself, while the tenant filter still comes from the sociable.
	 */
	private final static String SQL_DENOUNCEMENT =
			"select\n"+ 
			"  l.ID,\n"+ 
			"  l.USER_ID,\n"+
			"  s.SOCIAL_ID,\n"+
			"  l.SOCIABLE_ID,\n"+
			"  s.SOCIABLETYPE,\n"+
			"  l.CREATIONDATE\n"+
			" from\n"+ 
			"  SOCIABLEDENOUNCEMENT  l,\n"+ 
			"  SOCIABLE s\n"+ 
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  l.CREATIONDATE  >=  ? and\n"+ 
			"  l.CREATIONDATE  <=  ? and\n"+ 
			"  s.ID = l.SOCIABLE_ID\n";


	/**
	 * Here the tenant and date filters and the returned date come from the mention row; the
	 * sociable is joined through MENTIONINGID only to supply SOCIAL_ID and SOCIABLETYPE.
	 */
	private final static String SQL_MENTION =
			"select\n"+ 
			"  l.ID,\n"+ 
			"  l.AUTHOR_ID,\n"+ 
			"  s.SOCIAL_ID,\n"+ 
			"  l.MENTIONINGID,\n"+ 
			"  s.SOCIABLETYPE,\n"+ 
			"  l.CREATIONDATE\n"+ 
			" from\n"+ 
			"  MENTION  l,\n"+ 
			"  SOCIABLE s\n"+ 
			" where\n"+
			"  l.TENANTID = ? and\n"+
			"  l.CREATIONDATE  >=  ? and\n"+ 
			"  l.CREATIONDATE  <=  ? and\n"+ 
			"  s.ID = l.MENTIONINGID\n";
	

	/**
	 * Sociables of one tenant with a given removed value, one of two sociable types, and a
	 * creation date in the inclusive window; createEventCSV binds the types as the strings
	 * "SocialPost" and "SociableComment".
	 */
	private final static String SQL_SOCIABLE = "select\n"+ 
			"  s.ID,\n"+
			"  s.CREATIONDATE,\n"+
			"  s.SOCIABLETYPE,\n"+ 
			"  s.SOCIAL_ID,\n"+ 
			"  s.USER_ID,\n"+
			"  s.SOCIABLE_ID\n"+							
			" from\n"+ 
			"  SOCIABLE s\n"+ 
			" where\n"+
			"  s.TENANTID = ? and\n"+
			"  s.REMOVED = ?  and\n"+
			"  (s.SOCIABLETYPE= ? or  s.SOCIABLETYPE= ?) and\n"+
			"  s.CREATIONDATE >=  ? and\n"+
			"  s.CREATIONDATE <=  ?\n";
								
	/**
	 * Writes csv/dataset.author.csv, replacing any existing file; FileOutputStream throws if the
	 * csv directory does not exist. The outer query picks the socials and, for each one, the
	 * relation query runs four times with relation types 1 to 4. Statements, stream and writer are
	 * closed by the nested try blocks even when a query or write fails.
	 */
	static void createAuthorCSV(Connection con, Long tenantId, Date startDate, Date endDate) throws Exception {		
		try(PreparedStatement stmt  = con.prepareStatement(SQL_SOCIAL)){
			try(PreparedStatement stmtRel  = con.prepareStatement(SQL_RELATIONS)){
					try (FileOutputStream fos = new FileOutputStream("csv" + File.separator + "dataset.author.csv")) {
						try (OutputStreamWriter streamWriter = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {							
							// Twelve header columns with no trailing newline; the order here must
							// match the append order of each row below.
							streamWriter.write(
									"f_author.f_followings,"						+
									"f_author.f_videos," 							+
									"f_author.f_likes," 							+
									"f_author.f_posts,"								+
									"f_author.dt_updatedate_id," 					+
									"f_author.f_participations," 					+
									"f_author.f_images,"							+
									"f_author.f_followers," 						+
									"f_author.f_moderations,"						+
									"d_author_removed.nm_removed,"					+
									"f_author.nm_name,"								+
									"f_author.nm_authorid"							);
						streamWriter.flush();							
						// Binds in SQL_SOCIAL parameter order: tenant, type 0, the two accepted
						// states 1 and 2, hidden 0.
						stmt.setLong(1, tenantId);
						stmt.setInt(2, 0);
						stmt.setInt(3, 1);
						stmt.setInt(4, 2);
						stmt.setInt(5, 0);
						// Both bounds become Timestamps with the full millisecond value of the
						// given dates, and the query compares with >= and <=, so both ends are
						// included.
						stmt.setTimestamp(6, new Timestamp(startDate.getTime()));
						stmt.setTimestamp(7, new Timestamp(endDate.getTime()));
						ResultSet rs = stmt.executeQuery();								
						long qntPersonRecords = 0;							
						while(rs.next()) {								
							Long id = rs.getLong("ID");								
							String name = rs.getString("NAME");
							// getDate keeps only the date part; formatDate prints only the date
							// anyway.
							Date updateDate = rs.getDate("LASTUPDATEDATE");								
							// Videos, likes, posts and images are never queried here, so they stay
							// 0 in every row.
							Integer qntFollowings = 0;
							Integer qntVideos = 0;
							Integer qntLikes = 0;//verificar
							Integer qntPosts = 0;
							Integer qntParticipations = 0;
							Integer qntImages = 0;
							Integer qntFollowers = 0;
							Integer qntModeration = 0;

							// The relation statement is shared by all authors; each iteration
							// rebinds social id and tenant, then changes only the relation type
							// between runs.
							stmtRel.setLong(1, id);
							stmtRel.setLong(2, tenantId);

							// Relation type 1 fills the followings column; if no counter row
							// exists the value stays 0.
							stmtRel.setInt(3, 1);
							ResultSet rsRel = stmtRel.executeQuery();															
							if (rsRel.next()){
								qntFollowings = rsRel.getInt(1);
							}
							// Each result set is closed before the same statement runs again with
							// a new relation type.
							rsRel.close();
							
							// Relation type 2 fills the followers column.
							stmtRel.setInt(3, 2);
							rsRel = stmtRel.executeQuery();															
							if (rsRel.next()){
								qntFollowers = rsRel.getInt(1);
							}
							rsRel.close();
							
							// Relation type 3 fills the participations column; createPlaceCSV
							// reads the same type as its members count.
							stmtRel.setInt(3, 3);
							rsRel = stmtRel.executeQuery();															
							if (rsRel.next()){
								qntParticipations = rsRel.getInt(1);
							}
							rsRel.close();
							
							// Relation type 4 fills the moderations column.
							stmtRel.setInt(3, 4);
							rsRel = stmtRel.executeQuery();															
							if (rsRel.next()){
								qntModeration = rsRel.getInt(1);
							}
							rsRel.close();

							// Each row begins with the newline, so the header line and every row
							// are separated without leaving a blank line at the end of the file.
							StringBuilder sb = new StringBuilder(NEWLINE);
							sb.append(QUOTE).append(qntFollowings).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntVideos).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntLikes).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntPosts).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(formatDate(updateDate)).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntParticipations).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntImages).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntFollowers).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(qntModeration).append(QUOTE).append(delimiter);
							// The removed column is written as the constant "0" for every author.
							sb.append(QUOTE).append("0").append(QUOTE).append(delimiter);
							// The name passes through validateString so it cannot break the
							// quoting or the one-line row; the id closes the row with no delimiter
							// after it.
							sb.append(QUOTE).append(validateString(name)).append(QUOTE).append(delimiter);
							sb.append(QUOTE).append(id).append(QUOTE);
							
							streamWriter.write(sb.toString());
							// Flushing after every row pushes each line to the file as soon as it
							// is built instead of only when the writer closes.
							streamWriter.flush();
							qntPersonRecords++;
	
							// With 250 as the interval, row 250 prints "250 Registros processados"
							// and sleeps 100 ms; rows 1 to 249 pass straight through.
							if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
								System.out.println(qntPersonRecords + " Registros processados");
								Thread.sleep(SLEEP);					
							}	
							
						}
						// The outer result set is closed explicitly once all rows are written.
						rs.close();
					}
				}
			}
		}
	}

	/**
	 * Writes csv/dataset.place.csv, replacing any existing file. Each selected social gets one
	 * relation query for its member count; the other count columns are constant. Resources are
	 * closed by the nested try blocks as in createAuthorCSV.
	 */
	static void createPlaceCSV(Connection con, Long tenantId, Date startDate, Date endDate) throws Exception {		
		try(PreparedStatement stmt  = con.prepareStatement(SQL_PLACE)){
			try(PreparedStatement stmtRel  = con.prepareStatement(SQL_RELATIONS)){
					try (FileOutputStream fos = new FileOutputStream("csv" + File.separator + "dataset.place.csv")) {
						try (OutputStreamWriter streamWriter = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {							
							// Twelve header columns; rows below append their values in exactly
							// this order.
							streamWriter.write(
									"f_place.f_images,"								+
									"f_place.f_documents," 							+
									"f_place.f_members," 							+
									"d_place_removed.nm_removed,"					+
									"f_place.f_articles,"							+
									"d_place_socialtype.nm_socialtype," 			+
									"d_place_privatecontent.nm_privatecontent,"		+
									"f_place.f_videos,"								+
									"f_place.nm_name,"								+
									"f_place.nm_placeid,"							+
									"d_place_hidden.nm_hidden,"						+
									"d_place_requireapproval.nm_requireapproval"	);
							
							streamWriter.flush();
						
							// Binds tenant, the four accepted types 1, 2, 3 and 0, the states 1
							// and 2, then the inclusive date window.
							stmt.setLong(1, tenantId);
							stmt.setInt(2, 1);
							stmt.setInt(3, 2);
							stmt.setInt(4, 3);
							stmt.setInt(5, 0);
							stmt.setInt(6, 1);
							stmt.setInt(7, 2);
							stmt.setTimestamp(8, new Timestamp(startDate.getTime()));
							stmt.setTimestamp(9, new Timestamp(endDate.getTime()));
							ResultSet rs = stmt.executeQuery();								
							long qntPersonRecords = 0;							
							while(rs.next()) {
								
								Long id = rs.getLong("ID");	
								String name = rs.getString("NAME");	
								Integer type = rs.getInt("TYPE");	
								Integer hidden = rs.getInt("HIDDEN");	
								Integer privateContent = rs.getInt("PRIVATECONTENT");	
								Integer approvalRequired = rs.getInt("APPROVALREQUIRED");	
								String socialType = "";
								
								// Types 1, 2 and 3 map to names; type 0, also admitted by the
								// query, falls to default and leaves the type column empty.
								switch (type) {
								case 1:
									socialType = "COMMUNITY";
									break;
								case 2:
									socialType = "EVENT";
									break;
								case 3:
									socialType = "APPLICATION";
									break;
								default:
									break;
								}
								
								// Only the member count is queried; articles, documents, images
								// and videos are written as 0.
								Integer qntArticles = 0;
								Integer qntMembers = 0;
								Integer qntDocuments = 0;
								Integer qntImages = 0;
								Integer qntVideos = 0;
								
								stmtRel.setLong(1, id);
								stmtRel.setLong(2, tenantId);
								// Relation type 3 supplies the members column; no counter row
								// leaves it at 0.
								stmtRel.setInt(3, 3);

								ResultSet rsRel = stmtRel.executeQuery();															
								if (rsRel.next()){
									qntMembers = rsRel.getInt(1);
								}
								rsRel.close();
								
								StringBuilder sb = new StringBuilder(NEWLINE);
								
								sb.append(QUOTE).append(qntImages).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(qntDocuments).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(qntMembers).append(QUOTE).append(delimiter);
								// The removed column is the constant "0".
								sb.append(QUOTE).append("0").append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(qntArticles).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(socialType).append(QUOTE).append(delimiter);
								// The flag comparisons append true or false, so a stored 1 prints
								// "true" and any other value, including 0, prints "false".
								sb.append(QUOTE).append((privateContent==1)).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(qntVideos).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(validateString(name)).append(QUOTE).append(delimiter);
								// Unlike the author row, the id is followed by a delimiter because
								// the hidden and approval columns come after it.
								sb.append(QUOTE).append(id).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(hidden==1).append(QUOTE).append(delimiter);
								sb.append(QUOTE).append(approvalRequired==1).append(QUOTE);
											
								
								streamWriter.write(sb.toString());
								streamWriter.flush();
								qntPersonRecords++;
		
								if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
									System.out.println(qntPersonRecords + " Registros processados");
									Thread.sleep(SLEEP);					
								}	
								
							}
							rs.close();
					}
				}
			}
		}
	}
	
	/**
	 * Writes csv/dataset.events.csv from five sources in this order: posts and comments, likes,
	 * shares, denouncements, mentions. All rows share one header and one running counter, so
	 * progress pauses depend on the total rows written so far, not on each section.
	 */
	static void createEventCSV(Connection con, Long tenantId, Date startDate, Date endDate) throws Exception {		
		try(PreparedStatement stmtLikes  = con.prepareStatement(SQL_LIKE)){
			try(PreparedStatement stmtShare  = con.prepareStatement(SQL_SHARE)){
				try(PreparedStatement stmtDenounce  = con.prepareStatement(SQL_DENOUNCEMENT)){
					try(PreparedStatement stmtSociable  = con.prepareStatement(SQL_SOCIABLE)){
						try(PreparedStatement stmtMention  = con.prepareStatement(SQL_MENTION)){
							try (FileOutputStream fos = new FileOutputStream("csv" + File.separator + "dataset.events.csv")) {
								try (OutputStreamWriter streamWriter = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {							
									// Eight header columns; the author-name and place-name
									// positions receive the numeric user and social ids that each
									// query returns.
									streamWriter.write("f_events.nm_eventid,"					+
										"f_author.nm_name,"								+
										"f_place.nm_name," 							+
										"d_events_eventsubtype.nm_eventsubtype,"					+
										"d_events_eventtype.nm_eventtype,"							+
										"d_events_postid.nm_postid," 			+
										"f_events.f_gdpost,"		+
										"f_events.dt_createdate_id"	);												
									streamWriter.flush();
									
									// Not reset between sections, so if posts end at row 240 the
									// pause comes on the tenth like.
									long qntPersonRecords = 0;									
									
									//#########
									// Post e Comentários
									//#########
									stmtSociable.setLong(1, tenantId);
									// Binds removed 0 and the two sociable types, so only
									// SocialPost and SociableComment rows arrive in this loop.
									stmtSociable.setInt(2, 0);
									stmtSociable.setString(3,"SocialPost");
									stmtSociable.setString(4, "SociableComment");
									stmtSociable.setTimestamp(5, new Timestamp(startDate.getTime()));
									stmtSociable.setTimestamp(6, new Timestamp(endDate.getTime()));
									ResultSet rsSociable = stmtSociable.executeQuery();
									while(rsSociable.next()){
										//##Obtendo valores
										
										String eventID = "";
										String eventType = "";
										String eventSubtype = "DEFAULT";
										// Every row in all five sections writes "1" in the post
										// column.
										String GDPost = "1";
										String SociableId = "";
										
										
										Long id =  rsSociable.getLong("ID");
										Date creationDate = rsSociable.getDate("CREATIONDATE");											
										String sociableType = rsSociable.getString("SOCIABLETYPE");								
										Long socialID =  rsSociable.getLong("SOCIAL_ID");
										Long userId =  rsSociable.getLong("USER_ID");
										// getLong yields 0 for SQL NULL, so the check below leaves
										// the post-id column empty instead of writing 0.
										Long postId =  rsSociable.getLong("SOCIABLE_ID");
										
										
										if (postId != 0) {
											SociableId = Long.toString(postId);
										}
										//##Validando evento 
										switch (sociableType) {
										// The query admits only these two types, so one case
										// always matches; the event id prefixes the row id, for
										// example comment 42 becomes COMMENT42.
										case "SocialPost":
											
											eventType = "POST";
											eventID = "POST" + id.toString();
											break;
											
										case "SociableComment":
											eventType = "COMMENT";
											eventID = "COMMENT"+ id.toString();
											break;
											
											
										default:
											break;
										}
										//##Montando linha do CSV
										StringBuilder sb = new StringBuilder(NEWLINE);
										// Column order is event id, user id, social id, subtype
										// DEFAULT, event type POST or COMMENT, post id, post flag,
										// date.
										sb.append(QUOTE).append(eventID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(userId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(socialID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventSubtype).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventType).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(SociableId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(GDPost).append(QUOTE).append(delimiter);
										// The date is the sociable's own creation date, which is
										// also what the window filtered on.
										sb.append(QUOTE).append(formatDate(creationDate)).append(QUOTE);
										streamWriter.write(sb.toString());
										streamWriter.flush();
										qntPersonRecords++;
				
										if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
											System.out.println(qntPersonRecords + " Registros processados");
											Thread.sleep(SLEEP);					
										}		
									}
									rsSociable.close();
									
									
									//#########
									// Like's
									//#########
									stmtLikes.setLong(1, tenantId);
									// The window bounds compare against the liked sociable's
									// creation date, and that same date is written in the date
									// column.
									stmtLikes.setTimestamp(2, new Timestamp(startDate.getTime()));
									stmtLikes.setTimestamp(3, new Timestamp(endDate.getTime()));
									ResultSet rsLike = stmtLikes.executeQuery();
									while(rsLike.next()){
										//##Obtendo valores.
										Date creationDate = rsLike.getDate("CREATIONDATE");
										String eventID = "";
										String GDPost = "1";
										String SociableId = "";
										
										// The suffix is added by the switch: a liked comment gives
										// LIKE_COMMENT, a liked post LIKE_POST, and any other
										// sociable type leaves LIKE_.
										String eventType = "LIKE_";
										String eventSubtype = "LIKE";
										
										Long id =  rsLike.getLong("ID");
										Long userId = rsLike.getLong("USER_ID");
										Long socialId = rsLike.getLong("SOCIAL_ID");
										String sociableType = rsLike.getString("SOCIABLETYPE");
										Long postId = rsLike.getLong("SOCIABLE_ID");
										
										if (postId != 0) {
											SociableId = Long.toString(postId);
										}
										
						
										
										//##Determina o tipo do evento
										switch(sociableType) {
											case "SocialPost":
												eventType += "POST";
												break;
											case "SociableComment":
												eventType += "COMMENT";
												break;	
											default:
												break;
										}
										
										
										// The id is the like's own id, so like 7 becomes LIKE7
										// whatever kind of item was liked.
										eventID = "LIKE" + id.toString();
										//##Montando linha do CSV
										
										StringBuilder sb = new StringBuilder(NEWLINE);
										
										sb.append(QUOTE).append(eventID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(userId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(socialId).append(QUOTE).append(delimiter);
										// In this and the later sections eventType goes in the
										// fourth column and eventSubtype in the fifth, the reverse
										// of the post section's order.
										sb.append(QUOTE).append(eventType).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventSubtype).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(SociableId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(GDPost).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(formatDate(creationDate)).append(QUOTE);
										streamWriter.write(sb.toString());
										streamWriter.flush();
										qntPersonRecords++;
				
										if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
											System.out.println(qntPersonRecords + " Registros processados");
											Thread.sleep(SLEEP);					
										}	
									}
									rsLike.close();
									//#########
									// Share's
									//#########
									stmtShare.setLong(1, tenantId);
									// Shares use the same window on the sociable's creation date
									// as likes; the event type is fixed, so a share with id 9
									// becomes SHARE9.
									stmtShare.setTimestamp(2, new Timestamp(startDate.getTime()));
									stmtShare.setTimestamp(3, new Timestamp(endDate.getTime()));
									ResultSet rsShare = stmtShare.executeQuery();
									while(rsShare.next()){
										Date creationDate = rsShare.getDate("CREATIONDATE");
										String eventID = "";
										String GDPost = "1";
										String SociableId = "";
										
										String eventType = "SHARE";
										String eventSubtype = "SHARE";
										
										
										Long id =  rsShare.getLong("ID");
										Long userId = rsShare.getLong("USER_ID");
										Long socialId = rsShare.getLong("SOCIAL_ID");
										Long postId = rsShare.getLong("SOCIABLE_ID");
										if (postId != 0) {
											SociableId = Long.toString(postId);
										}
										eventID = eventType + id.toString();
										//##Montando linha do CSV
										
										StringBuilder sb = new StringBuilder(NEWLINE);
										
										sb.append(QUOTE).append(eventID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(userId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(socialId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventType).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventSubtype).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(SociableId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(GDPost).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(formatDate(creationDate)).append(QUOTE);
										streamWriter.write(sb.toString());
										streamWriter.flush();
										qntPersonRecords++;
				
										if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
											System.out.println(qntPersonRecords + " Registros processados");
											Thread.sleep(SLEEP);					
										}							
									}
									rsShare.close();
									//#########
									// DENOUNCE
									//#########
									stmtDenounce.setLong(1, tenantId);
									// Here the window compares against the denouncement's own
									// creation date.
									stmtDenounce.setTimestamp(2, new Timestamp(startDate.getTime()));
									stmtDenounce.setTimestamp(3, new Timestamp(endDate.getTime()));
									ResultSet rsdenounce = stmtDenounce.executeQuery();
									while(rsdenounce.next()){
										
										String eventID = "";
										String GDPost = "1";
										String SociableId = "";
										
										String eventType = "DENOUNCE";
										String eventSubtype = "DENOUNCE";
										
										Long id =  rsdenounce.getLong("ID");
										Long userId = rsdenounce.getLong("USER_ID");
										Long socialId = rsdenounce.getLong("SOCIAL_ID");
										Long postId = rsdenounce.getLong("SOCIABLE_ID");
										// The date written comes from the denouncement row,
										// matching the window filter.
										Date creationDate = rsdenounce.getDate("CREATIONDATE");
										if (postId != 0) {
											SociableId = Long.toString(postId);
										}
										eventID = eventType + id.toString();
										//##Montando linha do CSV
										
										StringBuilder sb = new StringBuilder(NEWLINE);
										
										sb.append(QUOTE).append(eventID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(userId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(socialId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventType).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventSubtype).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(SociableId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(GDPost).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(formatDate(creationDate)).append(QUOTE);
										streamWriter.write(sb.toString());
										streamWriter.flush();
										qntPersonRecords++;
				
										if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
											System.out.println(qntPersonRecords + " Registros processados");
											Thread.sleep(SLEEP);					
										}	
										
									}
									rsdenounce.close();
									//#########
									// MENTION
									//#########
									stmtMention.setLong(1, tenantId);
									// Tenant and date window both come from the mention row.
									stmtMention.setTimestamp(2, new Timestamp(startDate.getTime()));
									stmtMention.setTimestamp(3, new Timestamp(endDate.getTime()));
									ResultSet rsMention = stmtMention.executeQuery();
									while(rsMention.next()){								
										//##Obtendo valores
										String eventID = "";
										String GDPost = "1";
										String SociableId = "";
										
										String eventType = "MENTION";
										String eventSubtype = "MENTION";
										
										Long id =  rsMention.getLong("ID");
										// The mention's author fills the user column and
										// MENTIONINGID, the joined sociable, fills the post-id
										// column when it is not 0.
										Long userId = rsMention.getLong("AUTHOR_ID");
										Long socialId = rsMention.getLong("SOCIAL_ID");
										Long postId = rsMention.getLong("MENTIONINGID");
										Date creationDate = rsMention.getDate("CREATIONDATE");
										if (postId != 0) {
											SociableId = Long.toString(postId);
										}
										eventID = eventType + id.toString();
										//##Montando linha do CSV
										
										StringBuilder sb = new StringBuilder(NEWLINE);
										
										sb.append(QUOTE).append(eventID).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(userId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(socialId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventType).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(eventSubtype).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(SociableId).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(GDPost).append(QUOTE).append(delimiter);
										sb.append(QUOTE).append(formatDate(creationDate)).append(QUOTE);
										streamWriter.write(sb.toString());
										streamWriter.flush();
										qntPersonRecords++;
				
										if(qntPersonRecords % SLEEP_EACH_RECORDS == 0){
											System.out.println(qntPersonRecords + " Registros processados");
											Thread.sleep(SLEEP);					
										}	
										
									}
									// The writer, stream and five statements are then closed by
									// the enclosing try blocks in reverse order of opening.
									rsMention.close();
									
									
								}							
							}
						}
					}
						
				}
			}
		}
	}


	/**
	 * File.delete returns false instead of throwing when the file is absent; that result is
	 * ignored and any exception is swallowed, so calling these when no file exists is harmless.
	 */
	static void deleteAuthorCSV(){		
		try{			
			new File("csv" + File.separator + "dataset.author.csv").delete();
		}catch(Exception ex){}		
	}
	
	static void deletePlaceCSV(){		
		try{			
			new File("csv" + File.separator + "dataset.place.csv").delete();
		}catch(Exception ex){}		
	}
	
	static void deleteEventCSV(){		
		try{			
			new File("csv" + File.separator + "dataset.events.csv").delete();
		}catch(Exception ex){}		
	}
	
	/**
	 * Returns "" for null; otherwise replaces each double quote with a single quote and each
	 * newline with a space, so Ann "A" followed by a line break and B becomes Ann 'A' B, which
	 * stays inside one quoted field on one row.
	 */
	static String validateString(String strValue){
		if(strValue == null)
			return "";
		return strValue.replace('"', '\''  ).replace('\n', ' '  );		
	}
	
	/**
	 * Returns "" for null so the date field prints as an empty quoted value; dates after
	 * GD_MAX_DATE are clamped to it before formatting with DT_FORMAT, and earlier dates print
	 * unchanged as yyyy-MM-dd.
	 */
	static String formatDate(Date dtReference){				
		if(dtReference == null)
			return "";	
		if(dtReference.getTime() > (GD_MAX_DATE))dtReference = new Date(GD_MAX_DATE);
		return DT_FORMAT.format(dtReference);
	}
}
