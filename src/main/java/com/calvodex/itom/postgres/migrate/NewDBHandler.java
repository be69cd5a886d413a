/*
 * After migration, this handler creates two SQL helper functions in the new database and then
 * copies migration figures from MigrationStatus into system properties prefixed "metrack_". Errors
 * while creating the functions are logged and not thrown, so the details are recorded even when
 * function creation fails.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.migrate.DBHandler;
import com.zoho.postgres.migrate.MigrationStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class NewDBHandler implements DBHandler {

	private static final Logger LOGGER = Logger.getLogger(NewDBHandler.class.getName());
	
	@Override
	public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
		LOGGER.log(Level.INFO, "NewDBHandler.postHandle() :: Entered");
		createPGFunctions(dataSource);
		persistMigrateDetails();
		LOGGER.log(Level.INFO, "NewDBHandler.postHandle() :: Returning");
	}

	private void createPGFunctions(DataSource dataSource) {
		LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Going to create PG functions");
		List<String> pgFunctions = new ArrayList<>();
		// Returns the whole seconds of the first timestamp minus the second. For example, 10:05:30
		// minus 10:00:00 gives 330.
		pgFunctions.add("CREATE OR REPLACE FUNCTION timediff_sec( TIMESTAMP WITHOUT TIME ZONE, TIMESTAMP WITHOUT TIME ZONE) RETURNS BIGINT AS $$  SELECT extract(epoch from ($1-$2))::bigint$$ LANGUAGE SQL;");
		// Truncates to the hour and adds $2 minutes times the integer quotient of the minute by
		// $2. For example, 10:47 with 15 gives 10:00 plus 15 min times 3, which is 10:45.
		pgFunctions.add("CREATE OR REPLACE FUNCTION ceiling_minutes( TIMESTAMP WITHOUT TIME ZONE, integer) RETURNS TIMESTAMP WITHOUT TIME ZONE AS $$  SELECT date_trunc('hour', $1) + (cast(($2::varchar||' min') as interval) * ( (date_part('minute',$1)::int) / cast($2 as int)))$$ LANGUAGE SQL;");
		try (Connection conn = dataSource.getConnection()) {
			for (String pgFunction : pgFunctions) {
				LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Going to create function [ {0} ]", pgFunction);
				// Each statement has its own try, so one failing function is logged and the next
				// is still attempted.
				try (PreparedStatement stmt = conn.prepareStatement(pgFunction)) {
					stmt.execute();
				} catch (Exception stmtEx) {
					LOGGER.log(Level.SEVERE, "NewDBHandler.createPGFunctions() :: Exception occurred while trying to create function ", stmtEx);
				}
			}
		} catch (Exception connEx) {
			// If no connection can be obtained, no function is created and the method still
			// returns normally.
			LOGGER.log(Level.SEVERE, "NewDBHandler.createPGFunctions() :: Exception occurred while trying to get connection for creating function ", connEx);
		}
		LOGGER.log(Level.INFO, "NewDBHandler.createPGFunctions() :: Creation of PG functions completed");
	}

	private void persistMigrateDetails() {
		LOGGER.log(Level.INFO, "NewDBHandler.persistMigrateDetails() :: Persisting migration details");
		MigrationStatus migrationStatus = MigrationStatus.getStatus();
		System.setProperty("metrack_oldpgversion", migrationStatus.getOldVersion().version());
		System.setProperty("metrack_newpgversion", migrationStatus.getNewVersion().version());
		// The tables-migrated and tables-skipped figures are list sizes from MigrationStatus,
		// stored as strings.
		System.setProperty("metrack_tablesmigrated", String.valueOf(migrationStatus.getTables().size()));
		System.setProperty("metrack_tablesskipped", String.valueOf(migrationStatus.getSkipTables().size()));
		// The elapsed milliseconds are split into truncated whole minutes and the leftover
		// seconds. For example, 125000 ms becomes "2 mins 5 secs".
		System.setProperty("metrack_ppmpgdumptime", TimeUnit.MILLISECONDS.toMinutes((MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime())) + " mins " + (TimeUnit.MILLISECONDS.toSeconds((MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime())) % 60) + " secs");
		LOGGER.log(Level.INFO, "NewDBHandler.persistMigrateDetails() :: Persisting migration details completed");
	}
}
