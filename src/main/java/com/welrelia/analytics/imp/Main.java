/*
 * Command-line entry point that either opens a configuration window or runs an Importer on an
 * installation directory for one tenant. With no arguments it tries the Nimbus look and feel and
 * shows ConfigFrame. With four or more arguments it validates the directory and tenant id, then
 * deletes data, or parses the two dates and generates files, sends them, or does both. Invalid
 * input prints a message and exits with -1.
 */
package com.welrelia.analytics.imp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.UIManager;

public class Main {

	public static void main(String... args) {
		try {
			// No arguments opens the window; one to three arguments fall through to the usage
			// message.
			if (args.length == 0) {
				try {
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						// If Nimbus is not installed or fails to load, the default look and feel
						// stays in effect.
						if ("Nimbus".equals(info.getName())) {
							UIManager.setLookAndFeel(info.getClassName());
							break;
						}
					}
				} catch (Exception e) {

				}

				new ConfigFrame();
			} else if (args.length >= 4) {
				// Dates are day-first, for example "31/12/2013"; SimpleDateFormat is lenient by
				// default, so "32/01/2013" parses as 1 February 2013.
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

				File file = new File(args[0]);
				if (!file.exists() || !file.isDirectory()) {
					System.out.println("Diretorio " + args[0] + " invalido");
					System.exit(-1);
				}

				Date startDate = null;
				Date endDate = null;

				Long tenantId = null;
				try {
					tenantId = Long.parseLong(args[1]);
				} catch (Exception e) {
					System.out.println("Id do tenant " + args[1] + " invalido");
					System.exit(-1);
				}

				// Delete mode passes args[3] to deleteData unchanged; the dates are never parsed,
				// so the current time fills both date parameters.
				if ("deletar".equals(args[2])) {
					try (Importer importer = new Importer(file, tenantId, new Date(), new Date())) {
						importer.deleteData(args[3]);
					}
					System.exit(0);
				}

				try {
					startDate = format.parse(args[2]);
				} catch (Exception e) {
					System.out.println("Data " + args[2] + " invalida");
					System.exit(-1);
				}

				try {
					endDate = format.parse(args[3]);
				} catch (Exception e) {
					System.out.println("Data " + args[3] + " invalida");
					System.exit(-1);
				}

				// A fifth argument runs only generation or only sending; without it, generation
				// and sending both run in that order.
				if (args.length > 4) {
					if ("gerar".equals(args[4])) {
						try (Importer importer = new Importer(file, tenantId, startDate, endDate)) {
							importer.prepareAllFiles();
						}
					} else if ("enviar".equals(args[4])) {
						try (Importer importer = new Importer(file, tenantId, startDate, endDate)) {
							importer.sendFiles();
							importer.close();
						}
					} else {
						System.out.println("Acao " + args[4] + " invalida");
						System.exit(-1);
					}
				} else {
					try (Importer importer = new Importer(file, tenantId, startDate, endDate)) {
						importer.prepareAllFiles();
						importer.sendFiles();
					}
				}
			} else {
				System.out.println("Informe o diretorio de instalacao do welrelia, o id do tenant, a data inicial e a data final");
				System.out.println("ex.  java -jar analytics-import.jar c:\\fluig 1 01/01/2013 31/12/2013");
				System.exit(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
