/* Replacement for the CStore file migration: the same migration as CStoreDumpMigration, each section
   going through a dump file (pg_dump -f, then psql -f). */
package com.zlabs.cstore.migrate;

public class CStoreFileMigration extends CStoreDumpMigration {

    @Override
    boolean throughFile() {
        return true;
    }
}
