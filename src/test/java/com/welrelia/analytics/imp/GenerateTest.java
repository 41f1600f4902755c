package com.welrelia.analytics.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welrelia.analytics.imp.TestSupport.Run;

/** Main's gerar over the rows of rows.sql, for tenant 1 and 2013, and over the many rows of tenant 2 that a test adds. */
public class GenerateTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File install;

	private static File work;

	@BeforeClass
	public static void generate() throws Exception {
		// An installation whose H2 database is install/welrelia, which the last test adds rows to.
		install = TestSupport.installation(temp.newFolder("welrelia"));
		// Working directory for main, where conf/ is read and csv/ is written.
		work = temp.newFolder("work");
		new File(work, "conf").mkdirs();
		// Field and fact maps per process and tenant, one for each case the solicitacao test
		// lists: with and without a prefix, format line only, empty fact map and empty field map.
		Files.writeString(new File(work, "conf/compras_1.txt").toPath(), "fornecedor\ncentro");
		Files.writeString(new File(work, "conf/compras_1.fac").toPath(), "R$ 0.00 , .\nvalor");
		Files.writeString(new File(work, "conf/compras_2.txt").toPath(), "fornecedor\ncentro");
		Files.writeString(new File(work, "conf/compras_2.fac").toPath(), "0.00 , .\nvalor");
		Files.writeString(new File(work, "conf/ferias_1.txt").toPath(), "motivo");
		Files.writeString(new File(work, "conf/ferias_1.fac").toPath(), "0.00 , .");
		Files.writeString(new File(work, "conf/viagem_1.txt").toPath(), "destino");
		Files.writeString(new File(work, "conf/viagem_1.fac").toPath(), "");
		Files.writeString(new File(work, "conf/viagem_2.txt").toPath(), "");
		Files.writeString(new File(work, "conf/viagem_2.fac").toPath(), "0.00 , .\nvalor");
		// Arguments: installation directory, tenant id, start and end dates as dd/MM/yyyy, and the
		// action.
		Run run = TestSupport.main(work, List.of(), install.getPath(), "1", "01/01/2013", "31/12/2013", "gerar");
		// The program's output is the message, so a failure shows what it printed.
		assertEquals(run.out(), 0, run.code());
	}

	/** The dataset's rows, each with its fields joined by |; every row has as many fields as the header. */
	static Set<String> rows(File work, String name) throws Exception {
		List<String> lines = Files.readAllLines(new File(work, "csv/dataset." + name + ".csv").toPath());
		// The header is split on plain commas, so column names must contain none.
		int columns = lines.get(0).split(",").length;
		Set<String> rows = new HashSet<>();
		for (String line : lines.subList(1, lines.size())) {
			List<String> fields = new ArrayList<>();
			// Splits only on commas followed by an even number of quotes, that is, outside quotes.
			// The limit -1 keeps trailing empty fields, e.g. "a","b,c", gives a, b,c and an empty
			// field.
			for (String field : line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1)) {
				fields.add(field.replaceAll("^\"|\"$", ""));
			}
			assertEquals(line, columns, fields.size());
			// A Set, so neither row order nor duplicate rows are checked.
			rows.add(String.join("|", fields));
		}
		return rows;
	}

	@Test
	public void documento() throws Exception {
		// subject, author, parent and publisher looked up, expiration cut to GoodData's maximum, 1.5 MB in bytes;
		// the folder and the form cards were created in 2012 and are left out
		assertEquals(Set.of("Financeiro|2050-12-31|ana|Ana Souza|2013-03-15|7|1572864|Contrato '2013'|Documento|20|Pasta Contratos|bruno|1|2013-04-01|20_1|PDF|Bruno Lima|10|true"),
				rows(work, "documento"));
	}

	@Test
	public void solicitacao() throws Exception {
		// open with users, roles and groups responsible, its fields in FICHA with "R$ 0.00 , ." facts;
		// closed with its fields in ML001002; cancelled, with a field and a fact map of only its format line;
		// closed with an empty fact map, and closed with an empty field map and its fact in ML001002
		assertEquals(Set.of(
				"0|2013-02-03|0|1234.56|0|compras|0|0|5||Aberto|0|2013-02-01|ana|1||0|100||Aprovacao||||bruno,Pool:Role:gestor,Pool:Group:ti|0||ACME|Bruno Lima,Gestores,Equipe TI||Ana Souza|0|Compras|",
				"0|2013-06-05|0|2500.75|0|compras|0|0|9||Fechado|0|2013-06-01|bruno|2||0|101||Fim|||||0|TI|Globex|||Bruno Lima|0|Compras|",
				"0|2013-07-02|0|0|0|ferias|0|0|3||Cancelado|0|2013-07-01|ana|1||0|102||Cancelamento|||||0|||||Ana Souza|0|Ferias|",
				"0|2013-08-01|0|0|0|viagem|0|0|1||Fechado|0|2013-08-01|bruno|1||0|103||Inicio|||||0|||||Bruno Lima|0|Viagem|",
				"0|2013-08-02|0|2500.75|0|viagem|0|0|1||Fechado|0|2013-08-02|ana|2||0|104||Inicio|||||0|||||Ana Souza|0|Viagem|"),
				rows(work, "solicitacao"));
	}

	@Test
	public void author() throws Exception {
		// only the visible user: followings, followers, participations and moderations counted
		assertEquals(Set.of("4|0|0|0|2013-02-10|2|0|6|1|0|Ana Souza|1"), rows(work, "author"));
	}

	@Test
	public void place() throws Exception {
		// type names and flags; the query also takes users (type 0) with their participations as members
		assertEquals(Set.of("0|0|15|0|0|COMMUNITY|true|0|Comunidade TI|10|true|false", "0|0|0|0|0|EVENT|false|0|Evento Anual|11|false|true",
				"0|0|2|0|0||false|0|Ana Souza|1|false|false", "0|0|0|0|0||false|0|Oculto|2|true|false"), rows(work, "place"));
	}

	@Test
	public void events() throws Exception {
		// the removed post is left out; likes and shares carry the date of what they like or share
		assertEquals(Set.of("POST100|1|10|DEFAULT|POST||1|2013-05-01", "COMMENT101|2|10|DEFAULT|COMMENT|100|1|2013-05-02", "LIKE200|2|10|LIKE_POST|LIKE|100|1|2013-05-01",
				"SHARE300|1|10|SHARE|SHARE|101|1|2013-05-02", "DENOUNCE400|2|10|DENOUNCE|DENOUNCE|100|1|2013-05-03", "MENTION500|1|10|MENTION|MENTION|101|1|2013-05-04"),
				rows(work, "events"));
	}

	@Test
	public void counterTellsTheRecordsWritten() throws Exception {
		// tenant 2 has 249 documents, requests, users and posts: no dataset reaches the 250 records that the counter prints
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + new File(install, "welrelia").getAbsolutePath(), "sa", "");
				Statement st = con.createStatement()) {
			// SYSTEM_RANGE(1, 249) yields X from 1 to 249, one row each. The SOCIAL and SOCIABLE
			// ids run from 1001 to 1249.
			st.execute("INSERT INTO DOCUMENTO (COD_EMPRESA, NR_DOCUMENTO, NR_VERSAO, DT_CRIACAO) SELECT 2, X, 1, '2013-05-01' FROM SYSTEM_RANGE(1, 249)");
			st.execute("INSERT INTO DEF_PROCES VALUES (2, 'compras', 'Compras'); INSERT INTO FDN_USERTENANT VALUES (2, 'ana', 1)");
			st.execute("INSERT INTO PROCES_WORKFLOW SELECT 2, X, 0, 0, 'compras', 1, 'ana' FROM SYSTEM_RANGE(1, 249)");
			st.execute("INSERT INTO HISTOR_PROCES SELECT 2, X, 1, 1, '2013-05-01' FROM SYSTEM_RANGE(1, 249)");
			st.execute("INSERT INTO SOCIAL SELECT 1000 + X, 2, 'Usuario', 0, 1, 0, 0, 0, '2013-05-01 10:00:00', '2013-05-01 10:00:00' FROM SYSTEM_RANGE(1, 249)");
			st.execute("INSERT INTO SOCIABLE SELECT 1000 + X, 2, 'SocialPost', 1001, 1001, 0, 0, '2013-05-01 10:00:00' FROM SYSTEM_RANGE(1, 249)");
		}
		// A fresh working directory, so tenant 1's CSVs from generate() are not read.
		File work2 = temp.newFolder("work2");
		Run run = TestSupport.main(work2, List.of(), install.getPath(), "2", "01/01/2013", "31/12/2013", "gerar");
		assertEquals(run.out(), 0, run.code());
		for (String name : List.of("documento", "solicitacao", "author", "place", "events")) {
			assertEquals(name, 249, rows(work2, name).size());
		}
		assertFalse(run.out(), run.out().contains("Registros processados"));
	}
}
