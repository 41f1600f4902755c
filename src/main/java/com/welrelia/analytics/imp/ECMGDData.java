/*
 * Exports two CSV datasets for one company code and one date range: one row per document version
 * into csv/dataset.documento.csv, and one row per workflow request into
 * csv/dataset.solicitacao.csv. Each export runs a main query and then, for each row, runs lookups
 * through prepared statements. It caches names in HashMaps local to the call, so a code seen again
 * is resolved from memory, not the database. The request export also reads per-process .txt and
 * .fac map files, which choose the form fields that fill the custom text columns and the numeric
 * fact columns. Both exports share validateString and formatDate, print progress and pause every
 * 250 rows, and need an existing csv directory under the working directory.
 */
package com.welrelia.analytics.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state; every member is static, and the package-private methods are the entry
 * points for exporting and deleting the two CSV files.
 */
public class ECMGDData {
	
	/**
	 * Milliseconds passed to Thread.sleep each time the row counter reaches a multiple of
	 * SLEEP_EACH_RECORDS.
	 */
	private static final long SLEEP = 100;
	
	/**
	 * Row interval between progress messages and pauses; with 250, both exports print and sleep
	 * after rows 250, 500, 750 and so on.
	 */
	private static final long SLEEP_EACH_RECORDS = 250;

	/**
	 * Every text field is wrapped in this quote. validateString turns inner double quotes into
	 * single quotes, so no escaping is needed.
	 */
	private static final String QUOTE = "\"";
	
	/**
	 * Each record starts with this break instead of ending with it, so the header line has no
	 * newline of its own and the file has no trailing newline.
	 */
	private static final String LINE_BREAK = "\n";
	
	/**
	 * Only the document export uses this separator; the request export writes literal commas.
	 */
	private static final String delimiter = ",";
	
	/**
	 * Upper bound in epoch milliseconds that formatDate clamps dates to; any later date is written
	 * as this one.
	 */
	private static final long GD_MAX_DATE = 2556097470419l;
	
	/**
	 * Day-precision pattern shared by every date column of both exports, formatted in the JVM
	 * default time zone.
	 */
	private static final DateFormat DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Parameters, in order: company code, then inclusive lower and upper bounds on DT_CRIACAO.
	 * Each matching DOCUMENTO row, meaning each version, becomes one CSV record.
	 */
	private static final String SQL_DOCUMENTO = "select \n"
		
		+ "  d.NR_DOCUMENTO, \n"
		+ "  d.NR_VERSAO, \n"
		+ "  d.DS_PRINCIPAL_DOCUMENTO,\n"
		+ "  d.CD_ASSUNTO,\n"
		+ "  d.DT_EXPIRACAO,\n"
		+ "  d.CD_MATRICULA,\n"
		+ "  d.DT_CRIACAO,\n"
		+ "  d.NR_ACESSOS,\n"
		+ "  d.NUM_TAM_ARQ_FISIC,\n"
		+ "  d.TP_DOCUMENTO,\n"
		+ "  d.NR_DOCUMENTO_PAI,\n"
		+ "  d.CD_PUBLICADOR,\n"
		+ "  d.DT_ATUALIZACAO,\n"
		+ "  d.NM_ARQUIVO_FISICO,\n"
		+ "  d.LOG_PERMITE_DOWNLOAD\n"
		
		+ " from \n"
		+ "  DOCUMENTO d \n"
		+ " where  \n"
		+ "  d.COD_EMPRESA = ? and \n"
		+ "  d.DT_CRIACAO >= ? and \n"
		+ "  d.DT_CRIACAO <= ? ";
	
	/**
	 * Joins each request with one history row, the requester's user row and the process
	 * definition. Parameter 2 selects the history sequence, and createProcesCSV binds 1, so the
	 * first movement's DAT_MOVTO is both the range filter and the creation date. Because these are
	 * inner joins, a request whose requester code has no FDN_USERTENANT/FDN_USER match is left
	 * out.
	 */
	private static final String SQL_PROCES_LIST = "select \n"
		
		+ "  p.NUM_PROCES, \n"
		+ "  p.LOG_ATIV, \n"
		+ "  p.NUM_SEQ_ANEXO_PRINC, \n"
		+ "  p.COD_DEF_PROCES,\n"
		+ "  dp.DES_DEF_PROCES, \n"
		+ "  p.NUM_VERS, \n"
		+ "  p.COD_MATR_REQUISIT, \n"
		+ "  u.FULL_NAME,\n"
		+ "  h.DAT_MOVTO \n"
		
		+ " from \n"
		+ "  PROCES_WORKFLOW p, \n"
		+ "  HISTOR_PROCES h,\n"
		+ "  FDN_USERTENANT ut,\n"
		+ "  FDN_USER u,\n"
		+ "  DEF_PROCES dp\n"
		
		+ " where \n"
		+ "  p.COD_EMPRESA = ? and \n"
		+ "  h.COD_EMPRESA = p.COD_EMPRESA and \n"
		+ "  h.NUM_PROCES = p.NUM_PROCES and \n"
		+ "  ut.TENANT_ID = p.COD_EMPRESA and\n"
		+ "  ut.USER_CODE = COD_MATR_REQUISIT and\n"
		+ "  u.USER_ID = ut.USER_ID and\n"
		+ "  dp.COD_EMPRESA = p.COD_EMPRESA and\n"
		+ "  dp.COD_DEF_PROCES = p.COD_DEF_PROCES and\n"
		+ "  h.NUM_SEQ_MOVTO = ? and \n"
		+ "  h.DAT_MOVTO >= ? and \n"
		+ "  h.DAT_MOVTO <= ?";
	
	/**
	 * Returns the latest movement of one request, the one with the highest NUM_SEQ_MOVTO. Its
	 * state description is matched on the request's own definition and version; if no state row
	 * matches, no row comes back.
	 */
	private static final String SQL_DETALHES = "select \n"
		
		+ "  h.NUM_SEQ_ESTADO, \n"
		+ "  e.DES_ESTADO,\n"
		+ "  h.DAT_MOVTO \n"
		
		+ " from \n"
		+ "  HISTOR_PROCES h,\n"
		+ "  PROCES_WORKFLOW p,\n"
		+ "  ESTADO_PROCES e\n"
		
		+ " where \n"
		+ "  h.COD_EMPRESA = ? and \n"
		+ "  h.NUM_PROCES = ? and \n"
		+ "  h.NUM_SEQ_MOVTO = (select max(r.NUM_SEQ_MOVTO) from HISTOR_PROCES r where r.COD_EMPRESA = h.COD_EMPRESA and r.NUM_PROCES = h.NUM_PROCES) and\n"
		+ "  p.COD_EMPRESA = h.COD_EMPRESA and\n"
		+ "  p.NUM_PROCES = h.NUM_PROCES and\n"
		+ "  e.COD_EMPRESA = p.COD_EMPRESA and\n"
		+ "  e.COD_DEF_PROCES = p.COD_DEF_PROCES and\n"
		+ "  e.NUM_VERS = p.NUM_VERS and\n"
		+ "  e.NUM_SEQ = h.NUM_SEQ_ESTADO";
	
	/**
	 * Task assignee codes of one request, filtered by the task's LOG_ATIV flag; the caller passes
	 * 1.
	 */
	private static final String SQL_RESP = "select CD_MATRICULA from TAR_PROCES where COD_EMPRESA = ? and NUM_PROCES = ? and LOG_ATIV = ?";
	
	/**
	 * Only used to test whether any task of the request has the given IDI_STATUS; the column value
	 * itself is never read.
	 */
	private static final String SQL_CANC = "select IDI_STATUS from TAR_PROCES where COD_EMPRESA = ? and NUM_PROCES = ? and IDI_STATUS = ?";
	
	/**
	 * Resolves the request's main attachment at its highest NR_VERSAO, then joins DOCUMENTO to get
	 * COD_LISTA and COD_REG_LISTA. These two decide whether form values come from FICHA rows or
	 * from a per-list table.
	 */
	private static final String SQL_FICHA = "select \n"

		+ "  a.NR_DOCUMENTO,\n"
		+ "  a.NR_VERSAO,\n"
		+ "  d.COD_LISTA,\n"
		+ "  d.COD_REG_LISTA\n"
		
		+ " from\n"
		+ "  ANEXO_PROCES a,\n"
		+ "  DOCUMENTO d\n"
		
		+ " where\n"
		+ "  a.COD_EMPRESA = ? and\n"
		+ "  a.NUM_PROCES = ? and\n"
		+ "  a.NUM_SEQ_ANEXO = ? and\n"
		+ "  a.NR_VERSAO = (select max(r.NR_VERSAO) from ANEXO_PROCES r where r.COD_EMPRESA = a.COD_EMPRESA and r.NUM_PROCES = a.NUM_PROCES  and r.NUM_SEQ_ANEXO = a.NUM_SEQ_ANEXO) and\n"
		+ "  d.COD_EMPRESA = a.COD_EMPRESA and\n"
		+ "  d.NR_DOCUMENTO = a.NR_DOCUMENTO and\n"
		+ "  d.NR_VERSAO = a.NR_VERSAO";
	
	/**
	 * Writes the document dataset for documents created between from and to. Each row is enriched
	 * with subject, parent description, author and publisher names, caching each by code. Any SQL
	 * or IO exception propagates and leaves a partly written file.
	 */
	static void createDocumentCSV(final Connection con, final Long cod_empresa, final Date from, final Date to) throws Exception {
		
		// The nested try-with-resources blocks close the writer, the stream and then the four
		// statements in reverse order, whether the loop ends normally or by exception.
		try(PreparedStatement psDOC = con.prepareStatement(SQL_DOCUMENTO)) {
			
			try(PreparedStatement psAUT = con.prepareStatement("select u.FULL_NAME from  FDN_USERTENANT ut, FDN_USER u where ut.TENANT_ID = ? and ut.USER_CODE = ? and u.USER_ID = ut.USER_ID")) {
				
				try(PreparedStatement psPAI = con.prepareStatement("select DS_PRINCIPAL_DOCUMENTO from DOCUMENTO where COD_EMPRESA =? and NR_DOCUMENTO =? and NR_VERSAO = ?")) {
					
					try(PreparedStatement psASS = con.prepareStatement("select NM_ASSUNTO from ASSUNTO where COD_EMPRESA = ? and CD_ASSUNTO = ?")) {
						
						// Opening the stream truncates any earlier dataset.documento.csv. It
						// throws if the csv directory does not exist.
						try(FileOutputStream foS = new FileOutputStream("csv"+File.separator+"dataset.documento.csv")) {
							
							try(OutputStreamWriter writer = new OutputStreamWriter(foS, Charset.forName("UTF-8"))) {
								
								// Caches a parent description by parent document number. Only
								// found parents are stored, so a parent with no row is queried
								// again each time it appears.
								HashMap<Integer, String> MAP_PAI = new HashMap<Integer, String>();
								
								HashMap<Integer, String> MAP_ASS = new HashMap<Integer, String>();
								
								// Shared by the author and publisher lookups, since both resolve a
								// user code through psAUT to FULL_NAME.
								HashMap<String, String> MAP_AUT = new HashMap<String, String>();
								
								HashMap<String, String> MAP_TIPO_DOCUMENTO = prepareTipoDoc();
								
								// Header with 19 names. The 19 values appended per row below must
								// keep exactly this order.
								writer.write("d_documento_documentoassunto.nm_documentoassunto,f_documento.dt_expirationdate_id,d_documento_documentoidautor.nm_documentoidautor,d_documento_documentonomeautor.nm_documentonomeautor,f_documento.dt_createdate_id,f_documento.f_documentoqtacessos,f_documento.f_documentotamanho,d_documento_documentodescricao.nm_documentodescricao,d_documento_documentotipo.nm_documentotipo,d_documento_documentocodigo.nm_documentocodigo,d_documento_documentodescricaopai.nm_documentodescricaopai,d_documento_documentoidpublicador.nm_documentoidpublicador,d_documento_documentoversaodocumento.nm_documentoversaodocumento,f_documento.dt_updatedate_id,f_documento.nm_documentoiddocumento,d_documento_documentoextencao.nm_documentoextencao,d_documento_documentonomepublicador.nm_documentonomepublicador,d_documento_documentocodigopai.nm_documentocodigopai,d_documento_documentodownload.nm_documentodownload");
								
								writer.flush();
								
								psDOC.setLong(1, cod_empresa);
								// The inclusive range bounds are bound as java.sql.Date values
								// built from the caller's millisecond timestamps.
								psDOC.setDate(2, new java.sql.Date(from.getTime()));
								psDOC.setDate(3, new java.sql.Date(to.getTime()));
								
								ResultSet rsDOC = psDOC.executeQuery();
								
								// TAGS
								String CD_ASSUNTO = null;
								String d_documentoidautor = null;
								String d_documentoautor = null;
								java.sql.Date f_documentodatacriacao = null;
								java.sql.Date f_documentodataexpiracao = null;
								String d_documentotipo = null;
								String d_documentoassunto = null;
								String d_documentodescricao = null;
								Integer d_documentocodigopai = null;
								String d_documentodescricaopai = null;
								String d_documentoidpublicador = null;
								String d_documentopublicador = null;
								java.sql.Date f_documentodataalteracao = null;
								Integer f_documentoqtacessos = null;
								Float f_documentotamanho = null;
								String d_documentoextencao = null;
								Integer d_documentodownload = null;
								
								Integer NR_DOCUMENTO = null;
								Integer NR_VERSAO = null;
								
								// Rows written so far; drives the progress message and pause.
								long l = 0;
								
								while(rsDOC.next()) {
									
									// getInt returns 0 for SQL NULL. A missing NR_DOCUMENTO_PAI or
									// CD_ASSUNTO therefore reads as 0 and its lookup is skipped by
									// the "> 0" tests below.
									NR_DOCUMENTO = rsDOC.getInt("NR_DOCUMENTO");
									NR_VERSAO = rsDOC.getInt("NR_VERSAO");
									d_documentodescricao = rsDOC.getString("DS_PRINCIPAL_DOCUMENTO");
									// Built from getInt, so a NULL subject becomes the string "0"
									// rather than null.
									CD_ASSUNTO = rsDOC.getInt("CD_ASSUNTO")+"";
									f_documentodataexpiracao = rsDOC.getDate("DT_EXPIRACAO");
									d_documentoidautor = rsDOC.getString("CD_MATRICULA");
									f_documentodatacriacao = rsDOC.getDate("DT_CRIACAO");
									f_documentoqtacessos = rsDOC.getInt("NR_ACESSOS");
									// getFloat also yields 0 for NULL, which leaves the exported
									// byte size at 0.
									f_documentotamanho = rsDOC.getFloat("NUM_TAM_ARQ_FISIC");
									d_documentotipo = rsDOC.getString("TP_DOCUMENTO");
									d_documentocodigopai = rsDOC.getInt("NR_DOCUMENTO_PAI");
									d_documentoidpublicador = rsDOC.getString("CD_PUBLICADOR");
									f_documentodataalteracao = rsDOC.getDate("DT_ATUALIZACAO");
									
									// Resetting these per row keeps a failed lookup from
									// inheriting the previous row's value; they are written as
									// empty strings instead.
									d_documentoassunto = "";
									d_documentodescricaopai = "";
									d_documentoautor = "";
									d_documentopublicador = "";
									d_documentoextencao = "";
									
									String nmFile = rsDOC.getString("NM_ARQUIVO_FISICO");
									
									// Written later as true only when the stored flag equals
									// exactly 1; any other value, including NULL read as 0, gives
									// false.
									d_documentodownload = rsDOC.getInt("LOG_PERMITE_DOWNLOAD");
									
									// Extension is the text after the last dot, uppercased:
									// "report.final.pdf" gives "PDF". A name with no dot, or a
									// null name, leaves the empty string.
									if(nmFile != null && nmFile.contains(".")) {
										
										d_documentoextencao = nmFile.substring(nmFile.lastIndexOf('.') + 1).toUpperCase();
									}
									
									// Parent lookup runs only for a positive parent number, trying
									// the cache first and then psPAI.
									if(d_documentocodigopai > 0) {
										
										if(MAP_PAI.containsKey(d_documentocodigopai)) {
											
											d_documentodescricaopai = MAP_PAI.get(d_documentocodigopai);
										}
										else {
											
											// SELECT
											psPAI.setLong(1, cod_empresa);
											psPAI.setInt(2, d_documentocodigopai);
											// The version parameter is fixed at 1000, so only a
											// parent row stored with NR_VERSAO 1000 is found.
											psPAI.setInt(3, 1000);
											ResultSet rsPAI = psPAI.executeQuery();
											
											// Only the first matching row is used; with no row the
											// description stays empty and nothing is cached.
											if(rsPAI.next()) {
												
												String pai = rsPAI.getString(1);
												
												MAP_PAI.put(d_documentocodigopai, pai);
												
												d_documentodescricaopai = pai;
											}
											rsPAI.close();
										}
									}
									
									// Subject code is parsed back to an int for the positive test,
									// the cache key and the query parameter.
									if((CD_ASSUNTO != null) && (Integer.parseInt(CD_ASSUNTO) > 0)) {
										
										if(MAP_ASS.containsKey(Integer.parseInt(CD_ASSUNTO))) {
											
											d_documentoassunto = MAP_ASS.get(Integer.parseInt(CD_ASSUNTO));
										}
										else {
											
											psASS.setLong(1, cod_empresa);
											psASS.setInt(2, Integer.parseInt(CD_ASSUNTO));
											ResultSet rsASS = psASS.executeQuery();
											
											if(rsASS.next()) {
												
												String ass = rsASS.getString(1);
												
												MAP_ASS.put(Integer.parseInt(CD_ASSUNTO), ass);
												
												d_documentoassunto = ass;
											}
											rsASS.close();
										}
									}
									
									// Author name lookup; a null or empty author code skips it and
									// leaves the name empty.
									if(d_documentoidautor != null && d_documentoidautor.length() > 0) {
										
										if(MAP_AUT.containsKey(d_documentoidautor)) {
											
											d_documentoautor = MAP_AUT.get(d_documentoidautor);
										}
										else {
											
											psAUT.setLong(1, cod_empresa);
											psAUT.setString(2, d_documentoidautor);
											ResultSet rsAUT = psAUT.executeQuery();
											
											if(rsAUT.next()) {
												
												String aut = rsAUT.getString(1);
												
												MAP_AUT.put(d_documentoidautor, aut);
												
												d_documentoautor = aut;
											}
											rsAUT.close();
										}
									}
									
									// Publisher codes go through the same cache and statement as
									// author codes, so a user who is both is queried once.
									if(d_documentoidpublicador != null && d_documentoidpublicador.length() > 0) {
										
										if(MAP_AUT.containsKey(d_documentoidpublicador)) {
											
											d_documentopublicador = MAP_AUT.get(d_documentoidpublicador);
										}
										else {
											
											psAUT.setLong(1, cod_empresa);
											psAUT.setString(2, d_documentoidpublicador);
											ResultSet rsAUT = psAUT.executeQuery();
											
											if(rsAUT.next()) {
												
												String aut = rsAUT.getString(1);
												
												MAP_AUT.put(d_documentoidpublicador, aut);
												
												d_documentopublicador = aut;
											}
											rsAUT.close();
										}
									}
									
									// size is stored in megabytes, exported in bytes
									long f_documentotamanhobytes = 0;
									
									if((f_documentotamanho != null) && (f_documentotamanho > 0)) {
										
										// The float is scaled by 1048576: 2.5 becomes 2621440.
										// Math.round(float) returns an int, so values of 2048
										// megabytes or more saturate at 2147483647.
										f_documentotamanhobytes = Math.round(1024 * 1024 * f_documentotamanho);
									}
									
									// Starting with LINE_BREAK puts each record on its own line
									// after the header.
									StringBuilder sb = new StringBuilder(LINE_BREAK);
									
									// Composite key of document number and version joined by an
									// underscore: document 15, version 3 gives "15_3".
									StringBuilder keyValue = new StringBuilder(); 
									
									keyValue.append(NR_DOCUMENTO).append("_");
									keyValue.append(NR_VERSAO);
									
									sb.append(QUOTE).append(validateString(d_documentoassunto)).append(QUOTE).append(delimiter);
									
									sb.append(QUOTE).append(formatDate(f_documentodataexpiracao)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentoidautor)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentoautor)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(formatDate(f_documentodatacriacao)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(f_documentoqtacessos).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(f_documentotamanhobytes).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentodescricao)).append(QUOTE).append(delimiter);
									// Maps the type code to a label through MAP_TIPO_DOCUMENTO; an
									// unmapped or null code gives null, which validateString
									// writes as "".
									sb.append(QUOTE).append(validateString(MAP_TIPO_DOCUMENTO.get(d_documentotipo))).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(NR_DOCUMENTO).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentodescricaopai)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentoidpublicador)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(NR_VERSAO).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(formatDate(f_documentodataalteracao)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(keyValue).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentoextencao)).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(validateString(d_documentopublicador)).append(QUOTE).append(delimiter);
									// A parent number of 0 is written as "0" when there is no
									// parent.
									sb.append(QUOTE).append(d_documentocodigopai).append(QUOTE).append(delimiter);
									sb.append(QUOTE).append(d_documentodownload == 1).append(QUOTE);
									
									// Flushing after every record keeps rows already written on
									// disk if a later row throws.
									writer.write(sb.toString());
									
									writer.flush();
									
									// The counter is incremented before the modulo test, so the
									// first message reads "250 Registros processados".
									if((++l % SLEEP_EACH_RECORDS) == 0) {
										
										System.out.println(l+" Registros processados");
										
										Thread.sleep(SLEEP);
									}
								}
								
								rsDOC.close();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the request dataset for requests whose first history movement falls in the range.
	 * Each request gets a status text, its latest state, its responsible users or pools, and up to
	 * ten text and ten numeric values read from its main attachment's form. Which form fields are
	 * read is set per process and version by map files loaded through readFieldMapFile and
	 * readFactMapFile.
	 */
	static void createProcesCSV(final Connection con, final Long cod_empresa, final Date from, final Date to) throws Exception {
		
		// Output format for the numeric fact columns: '.' as decimal separator, no grouping, at
		// most two decimals. 3.14159 prints "3.14" and 2.0 prints "2".
		DecimalFormat f = new DecimalFormat("0.##");
		DecimalFormatSymbols dis = new DecimalFormatSymbols();
		dis.setDecimalSeparator('.');
		f.setDecimalFormatSymbols(dis);
		f.setGroupingUsed(false);
		
		// Pads to three digits when building the list table name: company 1 and list 25 give
		// "ML001025". Values above 999 print in full.
		DecimalFormat f2 = new DecimalFormat("000");
		
		// Text field names keyed by "process_version". An empty list is stored when no map file
		// exists, so the file system is searched only once per key.
		HashMap<String, List<String>> MAP_LIST_KEY = new HashMap<String, List<String>>();
		
		// Same caching for .fac contents, where element 0 is the number format line and the rest
		// are numeric field names.
		HashMap<String, List<String>> MAP_LIST_FAC = new HashMap<String, List<String>>();
		
		try(PreparedStatement psSOLICITACAO = con.prepareStatement(SQL_PROCES_LIST)) {
			
			try(PreparedStatement psDETALHES = con.prepareStatement(SQL_DETALHES)) {
				
				try(PreparedStatement psRESP = con.prepareStatement(SQL_RESP)) {
					
					try(PreparedStatement psFICHA = con.prepareStatement(SQL_FICHA)) {
						
						try(PreparedStatement psCANC = con.prepareStatement(SQL_CANC)) {
							
							// Truncates any earlier dataset.solicitacao.csv; needs the csv
							// directory to exist.
							try(FileOutputStream foS = new FileOutputStream("csv"+File.separator+"dataset.solicitacao.csv")) {
								
								try(OutputStreamWriter writer = new OutputStreamWriter(foS, Charset.forName("UTF-8"))) {
									
									// Display names of responsible codes, covering users, roles
									// and groups, keyed by the full code including any "Pool:"
									// prefix.
									HashMap<String, String> MAP_USR = new HashMap<String, String>();
									
									// Header with 33 names. Each factN column is fed by FL(N+1),
									// for example fact0 by FL1 and fact9 by FL10, and the appended
									// values below must keep this order.
									writer.write("f_solicitacao.f_solicitacaofact7,f_solicitacao.dt_updatedate_id,f_solicitacao.f_solicitacaofact5,f_solicitacao.f_solicitacaofact0,f_solicitacao.f_solicitacaofact3,d_solicitacao_solicitacaoidprocesso.nm_solicitacaoidprocesso,f_solicitacao.f_solicitacaofact2,f_solicitacao.f_solicitacaofact1,d_solicitacao_solicitacaoidatividade.nm_solicitacaoidatividade,d_solicitacao_solicitacaocustom7.nm_solicitacaocustom7,d_solicitacao_solicitacaostatus.nm_solicitacaostatus,f_solicitacao.f_solicitacaofact4,f_solicitacao.dt_createdate_id,d_solicitacao_solicitacaocodsolicitante.nm_solicitacaocodsolicitante,d_solicitacao_solicitacaoversaoprocesso.nm_solicitacaoversaoprocesso,d_solicitacao_solicitacaocustom9.nm_solicitacaocustom9,f_solicitacao.f_solicitacaofact6,f_solicitacao.nm_solicitacaoid,d_solicitacao_solicitacaocustom6.nm_solicitacaocustom6,d_solicitacao_solicitacaonomeatividade.nm_solicitacaonomeatividade,d_solicitacao_solicitacaocustom5.nm_solicitacaocustom5,d_solicitacao_solicitacaocustom3.nm_solicitacaocustom3,d_solicitacao_solicitacaocustom2.nm_solicitacaocustom2,d_solicitacao_solicitacaoidresponsavel.nm_solicitacaoidresponsavel,f_solicitacao.f_solicitacaofact8,d_solicitacao_solicitacaocustom1.nm_solicitacaocustom1,d_solicitacao_solicitacaocustom0.nm_solicitacaocustom0,d_solicitacao_solicitacaonomeresponsavel.nm_solicitacaonomeresponsavel,d_solicitacao_solicitacaocustom01.nm_solicitacaocustom01,d_solicitacao_solicitacaonomesolicitante.nm_solicitacaonomesolicitante,f_solicitacao.f_solicitacaofact9,d_solicitacao_solicitacaodescricaoprocesso.nm_solicitacaodescricaoprocesso,d_solicitacao_solicitacaocustom8.nm_solicitacaocustom8");
									
									writer.flush();
									
									psSOLICITACAO.setLong(1, cod_empresa);
									// Selects history sequence 1, the first movement, whose date
									// is used as the creation date and for the range filter.
									psSOLICITACAO.setLong(2, 1L);
									psSOLICITACAO.setDate(3, new java.sql.Date(from.getTime()));
									psSOLICITACAO.setDate(4, new java.sql.Date(to.getTime()));
									
									ResultSet rsSOLICITACAO = psSOLICITACAO.executeQuery();
									
									long l = 0;
									
									// TAGS
									Integer NUM_PROCES = null;
									Integer LOG_ATIV = null;
									Integer NR_SEQ_ANEXO = null;
									String f_solicitacaoidprocesso = null;
									String f_solicitacaodescricaoprocesso = null;
									Integer f_solicitacaoversaoprocesso = null;
									String f_solicitacaoidautor = null;
									String f_solicitacaoautor = null;
									java.sql.Date f_solicitacaodatacriacao = null;
									String f_solicitacaocustom0 = null;
									String f_solicitacaocustom1 = null;
									String f_solicitacaocustom2 = null;
									String f_solicitacaocustom3 = null;
									String f_solicitacaocustom4 = null;
									String f_solicitacaocustom5 = null;
									String f_solicitacaocustom6 = null;
									String f_solicitacaocustom7 = null;
									String f_solicitacaocustom8 = null;
									String f_solicitacaocustom9 = null;
									Integer f_solicitacaoidestado = null;
									String f_solicitacaonomeestado = null;
									Date f_solicitacaodatapassousolicitacaodetalhes = null;
									Double FL1 = null;
									Double FL2 = null;
									Double FL3 = null;
									Double FL4 = null;
									Double FL5 = null;
									Double FL6 = null;
									Double FL7 = null;
									Double FL8 = null;
									Double FL9 = null;
									Double FL10 = null;
									String f_solicitacaoresponsaveis = null;
									String f_solicitacaonomeresponsaveis = null;
									String f_solicitacaodesc = null;
									
									// AUX
									String CD_MATRICULA = null;
									
									while(rsSOLICITACAO.next()) {
										
										NUM_PROCES = rsSOLICITACAO.getInt("NUM_PROCES");
										LOG_ATIV = rsSOLICITACAO.getInt("LOG_ATIV");
										NR_SEQ_ANEXO = rsSOLICITACAO.getInt("NUM_SEQ_ANEXO_PRINC");
										
										f_solicitacaoidprocesso = rsSOLICITACAO.getString("COD_DEF_PROCES");
										f_solicitacaodescricaoprocesso = rsSOLICITACAO.getString("DES_DEF_PROCES");
										
										f_solicitacaoversaoprocesso = rsSOLICITACAO.getInt("NUM_VERS");
										f_solicitacaoidautor = rsSOLICITACAO.getString("COD_MATR_REQUISIT");
										f_solicitacaoautor = rsSOLICITACAO.getString("FULL_NAME");
										f_solicitacaodatacriacao = rsSOLICITACAO.getDate("DAT_MOVTO");
										
										f_solicitacaocustom0 = "";
										f_solicitacaocustom1 = "";
										f_solicitacaocustom2 = "";
										f_solicitacaocustom3 = "";
										f_solicitacaocustom4 = "";
										f_solicitacaocustom5 = "";
										f_solicitacaocustom6 = "";
										f_solicitacaocustom7 = "";
										f_solicitacaocustom8 = "";
										f_solicitacaocustom9 = "";
										f_solicitacaoidestado = 0;
										f_solicitacaonomeestado = "";
										// Default used when SQL_DETALHES returns no row: the
										// update column then shows today's date.
										f_solicitacaodatapassousolicitacaodetalhes = new Date();
										
										FL1 = null;
										FL2 = null;
										FL3 = null;
										FL4 = null;
										FL5 = null;
										FL6 = null;
										FL7 = null;
										FL8 = null;
										FL9 = null;
										FL10 = null;
										
										f_solicitacaoresponsaveis = "";
										f_solicitacaonomeresponsaveis = "";

										// Status for an active request. Inactive ones are switched
										// to one of the two texts below.
										f_solicitacaodesc = "Aberto";
										
										// an inactive request is cancelled when one of its tasks has status 4, otherwise closed
										if(LOG_ATIV == 0) {
											
											psCANC.setLong(1, cod_empresa);
											psCANC.setInt(2, NUM_PROCES);
											// Looks for a task with IDI_STATUS 4; only whether a
											// row exists matters.
											psCANC.setInt(3, 4);
											ResultSet rsCANC = psCANC.executeQuery();
											
											if(rsCANC.next()) {
												
												f_solicitacaodesc = "Cancelado";
											}
											else {
												
												f_solicitacaodesc = "Fechado";
											}
											
											rsCANC.close();
										}
										
										// Fetches the latest movement's state id, description and
										// date. Without a row, state 0, an empty name and the
										// current date are kept.
										psDETALHES.setLong(1, cod_empresa);
										psDETALHES.setInt(2, NUM_PROCES);
										
										ResultSet rsDETALHES = psDETALHES.executeQuery();
										
										if(rsDETALHES.next()) {
											
											f_solicitacaoidestado = rsDETALHES.getInt("NUM_SEQ_ESTADO");
											f_solicitacaonomeestado = rsDETALHES.getString("DES_ESTADO");
											
											f_solicitacaodatapassousolicitacaodetalhes = rsDETALHES.getDate("DAT_MOVTO");
										}
										rsDETALHES.close();
										
										// Responsible users are listed only for active requests,
										// and only from tasks whose LOG_ATIV is 1.
										if(LOG_ATIV == 1) {
											
											psRESP.setLong(1, cod_empresa);
											psRESP.setInt(2, NUM_PROCES);
											psRESP.setInt(3, 1);
											ResultSet rsRESP = psRESP.executeQuery();
											
											while(rsRESP.next()) {
												
												CD_MATRICULA = rsRESP.getString("CD_MATRICULA");
												
												// Codes and names are comma-joined in parallel:
												// codes "a" and "b" give "a,b". A name lookup that
												// finds nothing adds nothing after its comma.
												if(f_solicitacaoresponsaveis.length() > 0) {
													
													f_solicitacaoresponsaveis += ",";
													f_solicitacaonomeresponsaveis += ",";
												}
												
												f_solicitacaoresponsaveis += CD_MATRICULA;
												
												// Cached names skip the database. Codes whose lookup
												// found nothing are not cached and are queried
												// again.
												if(MAP_USR.containsKey(CD_MATRICULA)) {
													
													f_solicitacaonomeresponsaveis += MAP_USR.get(CD_MATRICULA);
												}
												else {
													
													// "Pool:Role:" is 10 characters long, so
													// substring(10) is the role code: "Pool:Role:adm"
													// gives "adm".
													if(CD_MATRICULA.startsWith("Pool:Role:")) {
														
														// A fresh statement is prepared for each uncached
														// pool code and closed after its single query.
														PreparedStatement stmtROLE = con.prepareStatement("select DESCRIPTION from FDN_ROLE where TENANT_ID = ? and ROLE_CODE = ?");
														
														stmtROLE.setLong(1, cod_empresa);
														stmtROLE.setString(2, CD_MATRICULA.substring(10));
														
														ResultSet rsROLE = stmtROLE.executeQuery();
														
														if(rsROLE.next()) {
															
															String desc = rsROLE.getString(1);
															
															MAP_USR.put(CD_MATRICULA, desc);
															
															f_solicitacaonomeresponsaveis += desc;
														}
														rsROLE.close();
														
														stmtROLE.close();
													}
													else if(CD_MATRICULA.startsWith("Pool:Group:")) {
														
														PreparedStatement stmtGROUP = con.prepareStatement("select DESCRIPTION from FDN_GROUP where TENANT_ID = ? and GROUP_CODE = ?");
														
														stmtGROUP.setLong(1, cod_empresa);
														stmtGROUP.setString(2, CD_MATRICULA.substring(11));
														
														ResultSet rsGROUP = stmtGROUP.executeQuery();
														
														if(rsGROUP.next()) {
															
															String desc = rsGROUP.getString(1);
															
															MAP_USR.put(CD_MATRICULA, desc);
															
															f_solicitacaonomeresponsaveis += desc;
														}
														rsGROUP.close();
														
														stmtGROUP.close();
													}
													else {
														
														// Any other code is treated as a user code and
														// resolved to FULL_NAME, like psAUT in the document
														// export.
														PreparedStatement stmtAUT = con.prepareStatement("select u.FULL_NAME from  FDN_USERTENANT ut, FDN_USER u where ut.TENANT_ID = ? and ut.USER_CODE = ? and u.USER_ID = ut.USER_ID");
														
														stmtAUT.setLong(1, cod_empresa);
														stmtAUT.setString(2, CD_MATRICULA);
														
														ResultSet rsAUT = stmtAUT.executeQuery();
														
														if(rsAUT.next()) {
															
															String aut = rsAUT.getString(1);
															
															MAP_USR.put(CD_MATRICULA, aut);
															
															f_solicitacaonomeresponsaveis += aut;
														}
														rsAUT.close();
														
														stmtAUT.close();
													}
												}
											}
											rsRESP.close();
										}
										
										// Cache key for the map files: definition "proc", version
										// 3 gives "proc_3".
										String PROCES_VERS = f_solicitacaoidprocesso+"_"+f_solicitacaoversaoprocesso;
										
										List<String> listFL = MAP_LIST_FAC.get(PROCES_VERS);
										
										if(listFL == null) {
											
											// Returns null when no .fac file is found or all its
											// kept lines are empty; both cases are cached as an
											// empty list.
											listFL = readFactMapFile(f_solicitacaoidprocesso, f_solicitacaoversaoprocesso);
											
											if(listFL != null) {
												
												MAP_LIST_FAC.put(PROCES_VERS, listFL);
											}
											else {
												
												listFL = Collections.emptyList();
												
												MAP_LIST_FAC.put(PROCES_VERS, Collections.<String>emptyList());
											}
										}
										
										List<String> list = MAP_LIST_KEY.get(PROCES_VERS);
										
										if(list == null) {
											
											// Returns null for a missing or blank .txt map file,
											// which is likewise cached as empty.
											list = readFieldMapFile(f_solicitacaoidprocesso, f_solicitacaoversaoprocesso);
											
											if(list != null) {
												
												MAP_LIST_KEY.put(PROCES_VERS, list);
											}
											else {
												
												list = Collections.emptyList();
												
												MAP_LIST_KEY.put(PROCES_VERS, Collections.<String>emptyList());
											}
										}
										
										// Counts text fields plus numeric fields, not counting the
										// .fac format line: 3 names and a .fac with a format line
										// and 2 names give 3 + 1... more exactly 3 + (3 - 1) = 5.
										// An empty .fac contributes max(-1, 0) = 0.
										int size = list.size() + Math.max(listFL.size() - 1, 0);
										
										// When there is nothing to map, no form query runs and all
										// custom and fact values keep their defaults.
										if(size > 0) {
											
											DecimalFormat DC2 = null;

											String label = null;
											
											if(listFL.size() > 0) {
												
												// first line of the .fac file: optional label, then "<pattern> <decimal separator> <grouping separator>"
												String formatFac = listFL.get(0);

												// Text before the first digit is treated as a label:
												// "Total 0.00 , ." gives label "Total" and format
												// "0.00 , .". The label is later stripped from
												// values read from FICHA rows.
												if(!Character.isDigit(formatFac.charAt(0))) {

													for(int i=0; i<formatFac.length(); i++) {

														if(Character.isDigit(formatFac.charAt(i))) {

															label = formatFac.substring(0,i).trim();
															formatFac = formatFac.substring(i);
															break;
														}
													}
												}
												
												// The format line needs three space-separated
												// tokens: a pattern, a decimal separator and a
												// grouping separator. "0.00 , ." parses "1234,5" as
												// 1234.5.
												DC2 = new DecimalFormat(formatFac.split(" ")[0]);
												DecimalFormatSymbols DIS2 = new DecimalFormatSymbols();
												DIS2.setDecimalSeparator(formatFac.split(" ")[1].charAt(0));
												DIS2.setGroupingSeparator(formatFac.split(" ")[2].charAt(0));
												DC2.setDecimalFormatSymbols(DIS2);
											}
											else {
												
												// With no .fac file, values are parsed with the
												// default locale's symbols and no label.
												DC2 = new DecimalFormat();
											}
											
											// Looks up the attachment given by the request's main
											// attachment sequence. Without a row, all four
											// identifiers stay 0 and the FICHA branch below runs
											// with document and version 0.
											psFICHA.setLong(1, cod_empresa);
											psFICHA.setInt(2, NUM_PROCES);
											psFICHA.setInt(3, NR_SEQ_ANEXO);
											
											ResultSet rsFICHA = psFICHA.executeQuery();
											
											Integer f_solicitacaonumeroficha_NR_DOCUMENTO = 0;
											Integer f_solicitacaonumeroficha_NR_VERSAO = 0;
											int f_solicitacaonumeroficha_COD_LISTA = 0;
											int f_solicitacaonumeroficha_COD_REG_LISTA = 0;
											
											if(rsFICHA.next()) {
												
												f_solicitacaonumeroficha_NR_DOCUMENTO = rsFICHA.getInt("NR_DOCUMENTO");
												f_solicitacaonumeroficha_NR_VERSAO = rsFICHA.getInt("NR_VERSAO");
												f_solicitacaonumeroficha_COD_LISTA = rsFICHA.getInt("COD_LISTA");
												f_solicitacaonumeroficha_COD_REG_LISTA = rsFICHA.getInt("COD_REG_LISTA");
											}
											rsFICHA.close();
											
											String FLD;
											
											String VLD;
											
											// List code 0 means the values are key/value rows in
											// FICHA; otherwise they are columns of a per-company,
											// per-list table.
											if(f_solicitacaonumeroficha_COD_LISTA == 0) {
												
												// The SQL text is built by concatenation. Its IN
												// list holds the text field names followed by the
												// numeric names: [a,b] and [fmt,c] give COD_CAMPO
												// in('a','b','c').
												StringBuilder sb = new StringBuilder("select COD_CAMPO,COD_VALOR from FICHA where");
												sb.append(" COD_EMPRESA ="+cod_empresa);
												sb.append(" and NR_FICHA ="+f_solicitacaonumeroficha_NR_DOCUMENTO);
												sb.append(" and NR_VERSAO ="+f_solicitacaonumeroficha_NR_VERSAO);
												sb.append(" and COD_TABELA = 'principal'");
												sb.append(" and COD_CAMPO in(");
												
												int x=0;
												
												for(; x<list.size(); x++) {

													if(x > 0) {
														
														sb.append(",");
													}
													
													sb.append("'"+list.get(x)+"'");
												}

												// Adds the comma between the two name groups only
												// when both are non-empty.
												if((x > 0) && (listFL.size() > 1)) {
													
													sb.append(",");
												}
												
												for(int i=1; i<listFL.size(); i++) {

													if(i > 1) {
														
														sb.append(",");
													}
													
													sb.append("'"+listFL.get(i)+"'");
												}
												
												sb.append(")");
												
												Statement stmtFICHA = con.createStatement();
												
												ResultSet rsFICHA2 = stmtFICHA.executeQuery(sb.toString());
												
												while(rsFICHA2.next()) {
													
													FLD = rsFICHA2.getString("COD_CAMPO");
													VLD = rsFICHA2.getString("COD_VALOR");
													
													// Text names are checked first, so a field named in
													// both files fills a custom column and never a fact.
													int index = list.indexOf(FLD);
													
													if(index > -1) {
														
														if(index == 0) {
															
															f_solicitacaocustom0 = VLD;
														}
														else if(index == 1) {
															
															f_solicitacaocustom1 = VLD;
														}
														else if(index == 2) {
															
															f_solicitacaocustom2 = VLD;
														}
														else if(index == 3) {
															
															f_solicitacaocustom3 = VLD;
														}
														else if(index == 4) {
															
															f_solicitacaocustom4 = VLD;
														}
														else if(index == 5) {
															
															f_solicitacaocustom5 = VLD;
														}
														else if(index == 6) {
															
															f_solicitacaocustom6 = VLD;
														}
														else if(index == 7) {
															
															f_solicitacaocustom7 = VLD;
														}
														else if(index == 8) {
															
															f_solicitacaocustom8 = VLD;
														}
														else if(index == 9) {
															
															f_solicitacaocustom9 = VLD;
														}
													}
													else {
														
														if(label != null) {
															
															// Removes the label prefix, then the grouping
															// separator, before parsing: label "Total", value
															// "Total 1.234,5", grouping '.' and decimal ',' give
															// 1234.5.
															VLD = VLD.substring(label.length()).trim();
														}

														// Element 0 of the .fac list is the format line, so
														// the second line maps to FL1.
														int inx = listFL.indexOf(FLD)-1;

														VLD = VLD.replace(""+DC2.getDecimalFormatSymbols().getGroupingSeparator(), "");

														// DecimalFormat.parse throws ParseException when the
														// value has no leading number, which ends the whole
														// export.
														Number N = DC2.parse(VLD);
														
														if(inx == 0) {

															FL1 = N.doubleValue();
														}
														else if(inx == 1) {

															FL2 = N.doubleValue();
														}
														else if(inx == 2) {

															FL3 = N.doubleValue();
														}
														else if(inx == 3) {

															FL4 = N.doubleValue();
														}
														else if(inx == 4) {

															FL5 = N.doubleValue();
														}
														else if(inx == 5) {

															FL6 = N.doubleValue();
														}
														else if(inx == 6) {

															FL7 = N.doubleValue();
														}
														else if(inx == 7) {

															FL8 = N.doubleValue();
														}
														else if(inx == 8) {

															FL9 = N.doubleValue();
														}
														else if(inx == 9) {

															FL10 = N.doubleValue();
														}
														else {
															
															// A fact position outside 0 to 9 throws and stops
															// the export.
															throw new ArrayIndexOutOfBoundsException(inx);
														}
													}
												}
												rsFICHA2.close();
												stmtFICHA.close();
											}
											else {
												
												// List-table branch: one SELECT of the uppercased
												// text columns followed by the numeric columns, from
												// table "ML" plus the padded company and list codes,
												// filtered to the record's ID.
												StringBuilder sb = new StringBuilder("select");
												
												int x=0;
												
												for(; x<list.size(); x++) {
													
													if(x > 0) {
														
														sb.append(",");
													}
													
													sb.append(" "+list.get(x).toUpperCase());
												}
												
												if((x > 0) && (listFL.size() > 1)) {
													
													sb.append(",");
												}
												
												for(int i=1; i<listFL.size(); i++) {

													if(i > 1) {
														
														sb.append(",");
													}
													
													sb.append(" "+listFL.get(i).toUpperCase());
												}
												
												sb.append(" from ML"+f2.format(cod_empresa)+f2.format(f_solicitacaonumeroficha_COD_LISTA));
												
												sb.append(" where ID="+f_solicitacaonumeroficha_COD_REG_LISTA);
												
												Statement stmtFICHA = con.createStatement();
												
												ResultSet rsFICHA2 = stmtFICHA.executeQuery(sb.toString());
												
												// Only the first row is read. Columns 1 to
												// list.size() are text values; the numeric columns
												// follow in .fac order.
												if(rsFICHA2.next()) {
													
													int z = 0;
													
													// After this loop z equals list.size(), so the first
													// numeric column is read at position list.size() +
													// 1.
													for(; z<list.size(); z++) {
														
														if(z == 0) {
															
															f_solicitacaocustom0 = rsFICHA2.getString(z+1);
														}
														else if(z == 1) {
															
															f_solicitacaocustom1 = rsFICHA2.getString(z+1);
														}
														else if(z == 2) {
															
															f_solicitacaocustom2 = rsFICHA2.getString(z+1);
														}
														else if(z == 3) {
															
															f_solicitacaocustom3 = rsFICHA2.getString(z+1);
														}
														else if(z == 4) {
															
															f_solicitacaocustom4 = rsFICHA2.getString(z+1);
														}
														else if(z == 5) {
															
															f_solicitacaocustom5 = rsFICHA2.getString(z+1);
														}
														else if(z == 6) {
															
															f_solicitacaocustom6 = rsFICHA2.getString(z+1);
														}
														else if(z == 7) {
															
															f_solicitacaocustom7 = rsFICHA2.getString(z+1);
														}
														else if(z == 8) {
															
															f_solicitacaocustom8 = rsFICHA2.getString(z+1);
														}
														else if(z == 9) {
															
															f_solicitacaocustom9 = rsFICHA2.getString(z+1);
														}
													}
													
													for(int i=1; i<listFL.size(); i++) {
														
														try {
															
															// Reads the numeric column directly. getDouble
															// returns 0 for NULL; if it throws, the catch block
															// reads the value as text and parses it with the
															// .fac format.
															Double D = rsFICHA2.getDouble(z+1);
															
															if(i == 1) {

																FL1 = D;
															}
															else if(i == 2) {

																FL2 = D;
															}
															else if(i == 3) {

																FL3 = D;
															}
															else if(i == 4) {

																FL4 = D;
															}
															else if(i == 5) {

																FL5 = D;
															}
															else if(i == 6) {

																FL6 = D;
															}
															else if(i == 7) {

																FL7 = D;
															}
															else if(i == 8) {

																FL8 = D;
															}
															else if(i == 9) {

																FL9 = D;
															}
															else if(i == 10) {

																FL10 = D;
															}
														}
														catch (Exception e) {
																
															String VLD2 = rsFICHA2.getString(z+1);

															int inx = i-1;

															// Only the grouping separator is removed here; this
															// branch does no label stripping.
															VLD2 = VLD2.replace(""+DC2.getDecimalFormatSymbols().getGroupingSeparator(), "");

															Number N = DC2.parse(VLD2);
															
															if(inx == 0) {

																FL1 = N.doubleValue();
															}
															else if(inx == 1) {

																FL2 = N.doubleValue();
															}
															else if(inx == 2) {

																FL3 = N.doubleValue();
															}
															else if(inx == 3) {

																FL4 = N.doubleValue();
															}
															else if(inx == 4) {

																FL5 = N.doubleValue();
															}
															else if(inx == 5) {

																FL6 = N.doubleValue();
															}
															else if(inx == 6) {

																FL7 = N.doubleValue();
															}
															else if(inx == 7) {

																FL8 = N.doubleValue();
															}
															else if(inx == 8) {

																FL9 = N.doubleValue();
															}
															else if(inx == 9) {

																FL10 = N.doubleValue();
															}
														}
														
														// Moves to the next result column, whether the
														// direct read or the text fallback was used.
														z++;
													}
												}
												rsFICHA2.close();
												stmtFICHA.close();
											}
										}
										
										StringBuilder sb = new StringBuilder(LINE_BREAK);
										
										// Fact values are unquoted and formatted with f; a fact
										// that was never filled is written as 0.
										sb.append((FL8 == null ? 0 : f.format(FL8))).append(",");
										sb.append(QUOTE).append(formatDate(f_solicitacaodatapassousolicitacaodetalhes)).append(QUOTE).append(",");
										sb.append((FL6 == null ? 0 : f.format(FL6))).append(",");
										sb.append((FL1 == null ? 0 : f.format(FL1))).append(",");
										sb.append((FL4 == null ? 0 : f.format(FL4))).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaoidprocesso)).append(QUOTE).append(",");
										sb.append((FL3 == null ? 0 : f.format(FL3))).append(",");
										sb.append((FL2 == null ? 0 : f.format(FL2))).append(",");
										// State id is 0 when no latest movement with a matching
										// state was found.
										sb.append(QUOTE).append(f_solicitacaoidestado).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom7)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaodesc)).append(QUOTE).append(",");
										
										sb.append((FL5 == null ? 0 : f.format(FL5))).append(",");
										sb.append(QUOTE).append(formatDate(f_solicitacaodatacriacao)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaoidautor)).append(QUOTE).append(",");
										sb.append(QUOTE).append(f_solicitacaoversaoprocesso).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom9)).append(QUOTE).append(",");
										sb.append((FL7 == null ? 0 : f.format(FL7))).append(",");
										sb.append(QUOTE).append(NUM_PROCES).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom6)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaonomeestado)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom5)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom3)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom2)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaoresponsaveis)).append(QUOTE).append(",");
										sb.append((FL9 == null ? 0 : f.format(FL9))).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom1)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom0)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaonomeresponsaveis)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom4)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaoautor)).append(QUOTE).append(",");
										
										sb.append((FL10 == null ? 0 : f.format(FL10))).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaodescricaoprocesso)).append(QUOTE).append(",");
										sb.append(QUOTE).append(validateString(f_solicitacaocustom8)).append(QUOTE);
										
										writer.write(sb.toString());
										
										writer.flush();
										
										// Same progress rule as the document export: a message and
										// a 100 ms pause every 250 rows.
										if((++l % SLEEP_EACH_RECORDS) == 0) {
											
											System.out.println(l+" Registros processados");
											
											Thread.sleep(SLEEP);
										}
									}
									
									rsSOLICITACAO.close();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private static List<String> readFieldMapFile(String file, int vers) throws Exception {
		
		File MAP_KEYS = new File(file+"_"+vers+".txt");
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File("conf"+File.separator+file+"_"+vers+".txt");
		}
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File("conf"+File.separator+file+".txt");
		}
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File(file+".txt");
		}
		
		if(!MAP_KEYS.exists()) {
			
			return null;
		}
		
		// The bytes are decoded with the platform default charset, one 2048-byte chunk at a time.
		FileInputStream in = new FileInputStream(MAP_KEYS);
		
		StringBuilder sb = new StringBuilder();
		
		byte[] b = new byte[2048];
		
		int i;
		
		// read returns -1 at end of file, which stops the loop.
		while((i=in.read(b)) > 0) {
			
			sb.append(new String(b, 0, i));
		}
		
		in.close();
		
		// Carriage returns are removed so CRLF and LF files split alike. Trailing empty lines are
		// dropped by split, and the list returned by Arrays.asList is fixed-size.
		List<String> l = Arrays.asList(sb.toString().replaceAll("\r", "").split("\n"));
		
		// At most 10 names are kept, matching the ten custom columns custom0 to custom9.
		if(l.size() > 10) {
			
			l = l.subList(0, 10);
		}
		
		// Joining the kept lines finds files that are empty or contain only blank lines; these
		// give null, as a missing file does.
		if(String.join("", l).isEmpty()) {
			
			l = null;
		}
		
		return l;
	}
	
	/**
	 * Same search order and reading as readFieldMapFile, but for ".fac". It keeps up to 11 lines:
	 * the number format line plus ten numeric field names for FL1 to FL10.
	 */
	private static List<String> readFactMapFile(String file, int vers) throws Exception {
		
		File MAP_KEYS = new File(file+"_"+vers+".fac");
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File("conf"+File.separator+file+"_"+vers+".fac");
		}
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File("conf"+File.separator+file+".fac");
		}
		
		if(!MAP_KEYS.exists()) {
			
			MAP_KEYS = new File(file+".fac");
		}
		
		if(!MAP_KEYS.exists()) {
			
			return null;
		}
		
		FileInputStream in = new FileInputStream(MAP_KEYS);
		
		StringBuilder sb = new StringBuilder();
		
		byte[] b = new byte[2048];
		
		int i;
		
		while((i=in.read(b)) > 0) {
			
			sb.append(new String(b, 0, i));
		}
		
		in.close();
		
		List<String> l = Arrays.asList(sb.toString().replaceAll("\r", "").split("\n"));
		
		if(l.size() > 11) {
			
			l = l.subList(0, 11);
		}
		
		if(String.join("", l).isEmpty()) {
			
			l = null;
		}
		
		return l;
	}
	
	/**
	 * Removes the document dataset. File.delete returns false rather than throwing when the file
	 * is absent, and any exception is ignored.
	 */
	static void deleteDocumentCSV() {
		
		try {
			new File("csv"+File.separator+"dataset.documento.csv").delete();
		}catch (Exception e) {}
	}
	
	/**
	 * Removes the request dataset under the same rules as deleteDocumentCSV.
	 */
	static void deleteProcesCSV() {

		try {
			new File("csv"+File.separator+"dataset.solicitacao.csv").delete();
		}catch (Exception e) {}
	}
	
	/**
	 * Makes a value fit inside a quoted CSV field: null gives "", double quotes become single
	 * quotes, and line feeds become spaces. So a"b followed by a new line and c gives a'b c.
	 */
	static String validateString(String value) {
		
		if(value == null)
			return "";
		
		return value.replace('"', '\'').replace('\n', ' ');
	}
	
	/**
	 * Null gives "", dates past GD_MAX_DATE are clamped to it, and everything else is formatted as
	 * yyyy-MM-dd.
	 */
	static String formatDate(Date date) {
		
		if(date == null) {
			
			return "";
		}

		if(date.getTime() > GD_MAX_DATE) {
			
			date = new Date(GD_MAX_DATE);
		}
		
		return DT_FORMAT.format(date);
	}
	
	// MAP TIPO DOC
	private static HashMap<String, String> prepareTipoDoc() {
		
		// Keys cover both named types and numeric codes held as strings, because TP_DOCUMENTO is
		// read with getString. A fresh map is built on each createDocumentCSV call.
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("FORM", "Formulário");
		map.put("PROCESS", "Processo");
		map.put("DOCUMENT", "Documento");
		map.put("0", "Pasta");
		map.put("1", "Pasta");
		map.put("2", "Documento");
		map.put("3", "Link externo");
		map.put("4", "Formulário");
		map.put("5", "Registro de Formulário");
		map.put("7", "Anexo Workflow");
		map.put("8", "Documento");
		map.put("9", "Aplicação externa");
		map.put("10", "Relatório");
		map.put("15", "Pasta");
		
		return map;
	}
}
