package fr.zalritia.rovercash;

import fr.zalritia.core.database.DBMigrationManager;

/**
 * The application's database migrations: the shared steps of DBMigrationManager, with no step of
 * its own.
 */
public class RCDBMigrationManager extends DBMigrationManager {
}
