/*
 * Brings an on-device SQLite schema up to the current version by running numbered migration steps
 * in order inside one non-exclusive transaction. migrate reads the stored user version and enters
 * a fall-through switch at that version plus one, so every step from there to the last one runs in
 * sequence, and most steps end by writing their own number with setVersion. Newer entries are
 * batches (migration103, migration107, migration125, migration139) that may replay steps a base
 * already has, so those steps guard themselves with table and column checks, IF NOT EXISTS and the
 * addColumnIfNotExists helpers. Every step and instance helper works through the protected
 * database field that migrate assigns first. A failure is logged, shown as a toast on the main
 * thread when a context is available, and the transaction is ended without being marked
 * successful.
 */
package fr.zalritia.core.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.migrations.DBPaysIsoMigrations;
import fr.zalritia.core.database.migrations.DBTerminalCaisseMigration;
import fr.zalritia.core.logger.Log_Dev;

import org.apache.commons.lang3.StringUtils;

/**
 * Gère les migrations de la Base de donnée
 */
public abstract class DBMigrationManager {
    /**
     * Each constant is the schema number a step leads to; migrate matches the stored version plus
     * one against them, and the steps pass them to setVersion once their changes are made.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;
    private static final int VERSION_5 = 5;
    private static final int VERSION_6 = 6;
    private static final int VERSION_7 = 7;
    private static final int VERSION_8 = 8;
    private static final int VERSION_9 = 9;
    private static final int VERSION_10 = 10;
    private static final int VERSION_11 = 11;
    private static final int VERSION_12 = 12;
    private static final int VERSION_13 = 13;
    private static final int VERSION_14 = 14;
    private static final int VERSION_15 = 15;
    private static final int VERSION_16 = 16;
    private static final int VERSION_17 = 17;
    private static final int VERSION_18 = 18;
    private static final int VERSION_19 = 19;
    private static final int VERSION_20 = 20;
    private static final int VERSION_21 = 21;
    private static final int VERSION_22 = 22;
    private static final int VERSION_23 = 23;
    private static final int VERSION_24 = 24;
    private static final int VERSION_25 = 25;
    private static final int VERSION_26 = 26;
    private static final int VERSION_27 = 27;
    private static final int VERSION_28 = 28;
    private static final int VERSION_29 = 29;
    private static final int VERSION_30 = 30;
    private static final int VERSION_31 = 31;
    private static final int VERSION_32 = 32;
    private static final int VERSION_33 = 33;
    private static final int VERSION_34 = 34;
    private static final int VERSION_35 = 35;
    private static final int VERSION_36 = 36;
    private static final int VERSION_37 = 37;
    private static final int VERSION_38 = 38;
    private static final int VERSION_39 = 39;
    private static final int VERSION_40 = 40;
    private static final int VERSION_41 = 41;
    private static final int VERSION_42 = 42;
    private static final int VERSION_43 = 43;
    private static final int VERSION_44 = 44;
    private static final int VERSION_45 = 45;
    private static final int VERSION_46 = 46;
    private static final int VERSION_47 = 47;
    private static final int VERSION_48 = 48;
    private static final int VERSION_49 = 49;
    private static final int VERSION_50 = 50;
    private static final int VERSION_51 = 51;
    private static final int VERSION_52 = 52;
    private static final int VERSION_53 = 53;
    private static final int VERSION_54 = 54;
    private static final int VERSION_55 = 55;
    private static final int VERSION_56 = 56;
    private static final int VERSION_57 = 57;
    private static final int VERSION_58 = 58;
    private static final int VERSION_59 = 59;
    private static final int VERSION_60 = 60;
    private static final int VERSION_61 = 61;
    private static final int VERSION_62 = 62;
    private static final int VERSION_63 = 63;
    private static final int VERSION_64 = 64;
    private static final int VERSION_65 = 65;
    private static final int VERSION_66 = 66;
    private static final int VERSION_67 = 67;
    private static final int VERSION_68 = 68;
    private static final int VERSION_69 = 69;
    private static final int VERSION_70 = 70;
    private static final int VERSION_71 = 71;
    private static final int VERSION_72 = 72;
    private static final int VERSION_73 = 73;
    private static final int VERSION_74 = 74;
    private static final int VERSION_75 = 75;
    private static final int VERSION_76 = 76;
    private static final int VERSION_77 = 77;
    private static final int VERSION_78 = 78;
    private static final int VERSION_79 = 79;
    private static final int VERSION_80 = 80;
    private static final int VERSION_81 = 81;
    private static final int VERSION_82 = 82;
    private static final int VERSION_83 = 83;
    private static final int VERSION_84 = 84;
    private static final int VERSION_85 = 85;
    private static final int VERSION_86 = 86;
    private static final int VERSION_87 = 87;
    private static final int VERSION_88 = 88;
    private static final int VERSION_89 = 89;
    private static final int VERSION_90 = 90;
    private static final int VERSION_91 = 91;
    private static final int VERSION_92 = 92;
    private static final int VERSION_93 = 93;
    private static final int VERSION_94 = 94;
    private static final int VERSION_95 = 95;
    private static final int VERSION_96 = 96;
    private static final int VERSION_97 = 97;
    private static final int VERSION_98 = 98;
    private static final int VERSION_99 = 99;
    private static final int VERSION_100 = 100;
    private static final int VERSION_101 = 101;
    private static final int VERSION_102 = 102;
    private static final int VERSION_103 = 103;
    private static final int VERSION_104 = 104;
    private static final int VERSION_105 = 105;
    private static final int VERSION_106 = 106;
    private static final int VERSION_107 = 107;
    private static final int VERSION_108 = 108;
    private static final int VERSION_109 = 109;
    private static final int VERSION_110 = 110;
    private static final int VERSION_111 = 111;
    private static final int VERSION_112 = 112;
    private static final int VERSION_113 = 113;
    private static final int VERSION_114 = 114;
    private static final int VERSION_115 = 115;
    private static final int VERSION_116 = 116;
    private static final int VERSION_117 = 117;
    private static final int VERSION_118 = 118;
    private static final int VERSION_119 = 119;
    private static final int VERSION_120 = 120;
    private static final int VERSION_121 = 121;
    private static final int VERSION_122 = 122;
    private static final int VERSION_123 = 123;
    private static final int VERSION_124 = 124;
    private static final int VERSION_125 = 125;
    private static final int VERSION_126 = 126;
    private static final int VERSION_127 = 127;
    private static final int VERSION_128 = 128;
    private static final int VERSION_129 = 129;
    private static final int VERSION_130 = 130;
    private static final int VERSION_131 = 131;
    private static final int VERSION_132 = 132;
    private static final int VERSION_133 = 133;
    private static final int VERSION_134 = 134;
    private static final int VERSION_135 = 135;
    private static final int VERSION_136 = 136;
    private static final int VERSION_137 = 137;
    private static final int VERSION_138 = 138;
    private static final int VERSION_139 = 139;
    private static final int VERSION_140 = 140;
    private static final int VERSION_141 = 141;
    private static final int VERSION_142 = 142;
    private static final int VERSION_143 = 143;
    private static final int VERSION_144 = 144;
    private static final int VERSION_145 = 145;

    /**
     * Connection shared by every migration step and instance helper. migrate assigns it before
     * doing anything else, so a step or instance helper called before migrate would find whatever
     * value the field held, null by default.
     */
    protected SQLiteDatabase database;

    /**
     * Lance la migration de BD
     *
     * @param database BD
     */
    void migrate(SQLiteDatabase database) {
        // Stored first because none of the steps or instance helpers take the connection as a
        // parameter; they all read this field.
        this.database = database;
        // getVersion returns the stored user version, which is 0 for a newly created file; that
        // gives nextVersion 1 and enters at case VERSION_1.
        final int currentVersion = database.getVersion();
        // A single transaction spans the whole pass, so all the steps that run are kept together
        // or discarded together when endTransaction runs in the finally block. The non-exclusive
        // variant begins the transaction in IMMEDIATE mode.
        this.database.beginTransactionNonExclusive();
        // The first step to run is the one just above the stored version. For example, a base
        // stored at 91 starts at migration92 and then runs every later step.
        final int nextVersion = currentVersion + 1;
        try {
            // No case ends with break, so control falls from the matching case through all the
            // cases below it. Entering at VERSION_92 runs migration92, migration103, migration107,
            // migration125, migration139 and then migration140 to migration145. A stored version
            // of 145 or more gives a nextVersion that matches no case, so nothing runs and the
            // empty transaction is still committed.
            switch (nextVersion) {
                // Stored versions 0 and 1 share one entry point, and both start with migration2.
                case VERSION_1:
                case VERSION_2:
                    migration2();
                case VERSION_3:
                    migration3();
                case VERSION_4:
                    migration4();
                case VERSION_5:
                    migration5();
                case VERSION_6:
                    migration6();
                case VERSION_7:
                    migration7();
                case VERSION_8:
                    migration8();
                case VERSION_9:
                    migration9();
                case VERSION_10:
                    migration10();
                case VERSION_11:
                    migration11();
                case VERSION_12:
                    migration12();
                case VERSION_13:
                    migration13();
                case VERSION_14:
                    migration14();
                case VERSION_15:
                    migration15();
                case VERSION_16:
                    migration16();
                case VERSION_17:
                    migration17();
                case VERSION_18:
                    migration18();
                case VERSION_19:
                    migration19();
                case VERSION_20:
                    migration20();
                case VERSION_21:
                    migration21();
                case VERSION_22:
                    migration22();
                case VERSION_23:
                    migration23();
                case VERSION_24:
                    migration24();
                case VERSION_25:
                    migration25();
                case VERSION_26:
                    migration26();
                case VERSION_27:
                    migration27();
                case VERSION_28:
                    migration28();
                case VERSION_29:
                    migration29();
                case VERSION_30:
                    migration30();
                case VERSION_31:
                    migration31();
                case VERSION_32:
                    migration32();
                case VERSION_33:
                    migration33();
                case VERSION_34:
                    migration34();
                case VERSION_35:
                    migration35();
                case VERSION_36:
                    migration36();
                case VERSION_37:
                    migration37();
                case VERSION_38:
                    migration38();
                case VERSION_39:
                    migration39();
                case VERSION_40:
                    migration40();
                case VERSION_41:
                    migration41();
                case VERSION_42:
                    migration42();
                case VERSION_43:
                    migration43();
                case VERSION_44:
                    migration44();
                case VERSION_45:
                    migration45();
                case VERSION_46:
                    migration46();
                case VERSION_47:
                    migration47();
                case VERSION_48:
                    migration48();
                case VERSION_49:
                    migration49();
                case VERSION_50:
                    migration50();
                case VERSION_51:
                    migration51();
                case VERSION_52:
                    migration52();
                case VERSION_53:
                    migration53();
                case VERSION_54:
                    migration54();
                case VERSION_55:
                    migration55();
                case VERSION_56:
                    migration56();
                case VERSION_57:
                    migration57();
                case VERSION_58:
                    migration58();
                case VERSION_59:
                    migration59();
                case VERSION_60:
                    migration60();
                case VERSION_61:
                    migration61();
                case VERSION_62:
                    migration62();
                case VERSION_63:
                    migration63();
                case VERSION_64:
                    migration64();
                case VERSION_65:
                    migration65();
                case VERSION_66:
                    migration66();
                case VERSION_67:
                    migration67();
                case VERSION_68:
                    migration68();
                case VERSION_69:
                    migration69();
                case VERSION_70:
                    migration70();
                case VERSION_71:
                    migration71();
                case VERSION_72:
                    migration72();
                case VERSION_73:
                    migration73();
                case VERSION_74:
                    migration74();
                case VERSION_75:
                    migration75();
                case VERSION_76:
                    migration76();
                case VERSION_77:
                    migration77();
                case VERSION_78:
                    migration78();
                case VERSION_79:
                    migration79();
                case VERSION_80:
                    migration80();
                case VERSION_81:
                    migration81();
                case VERSION_82:
                    migration82();
                case VERSION_83:
                    migration83();
                case VERSION_84:
                    migration84();
                case VERSION_85:
                    migration85();
                case VERSION_86:
                    migration86();
                case VERSION_87:
                    migration87();
                case VERSION_88:
                    migration88();
                case VERSION_89:
                    migration89();
                case VERSION_90:
                    migration90();
                case VERSION_91:
                    migration91();
                case VERSION_92:
                    migration92();
                // Stored versions 92 to 102 all enter here and fall into migration103. That method
                // replays the whole 93 to 102 batch, whatever point the base had reached inside
                // that range.
                case VERSION_93:
                case VERSION_94:
                case VERSION_95:
                case VERSION_96:
                case VERSION_97:
                case VERSION_98:
                case VERSION_99:
                case VERSION_100:
                case VERSION_101:
                case VERSION_102:
                case VERSION_103:
                    migration103();
                // Stored versions 103 to 106 resume at migration107, which is a single step
                // despite the range of entry points.
                case VERSION_104:
                case VERSION_105:
                case VERSION_106:
                case VERSION_107:
                    migration107();
                // Stored versions 107 to 124 resume at migration125. That method checks the stored
                // version again to decide whether steps 120 to 124 still apply.
                case VERSION_108:
                case VERSION_109:
                case VERSION_110:
                case VERSION_111:
                case VERSION_112:
                case VERSION_113:
                case VERSION_114:
                case VERSION_115:
                case VERSION_116:
                case VERSION_117:
                case VERSION_118:
                case VERSION_119:
                case VERSION_120:
                case VERSION_121:
                case VERSION_122:
                case VERSION_123:
                case VERSION_124:
                case VERSION_125:
                    migration125();
                // Stored versions 125 to 138 resume at migration139, which runs every merge step
                // from 126 to 138.
                case VERSION_126:
                case VERSION_127:
                case VERSION_128:
                case VERSION_129:
                case VERSION_130:
                case VERSION_131:
                case VERSION_132:
                case VERSION_133:
                case VERSION_134:
                case VERSION_135:
                case VERSION_136:
                case VERSION_137:
                case VERSION_138:
                case VERSION_139:
                    migration139();
                // From this case on, each version has its own step again and the cases map one to
                // one.
                case VERSION_140:
                    migration140();
                case VERSION_141:
                    migration141();
                case VERSION_142:
                    migration142();
                case VERSION_143:
                    migration143();
                case VERSION_144:
                    migration144();
                case VERSION_145:
                    migration145();
            }
            // Reached only when every step in the fall-through returned without throwing. If this
            // call is skipped, endTransaction in the finally block rolls back everything done
            // since beginTransactionNonExclusive.
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is not rethrown. migrate returns normally after a failure, and callers
            // only see it through the log, the toast and the version read back from the database.
            e.printStackTrace();
            // nextVersion is where the pass started, not the step that threw. The failing step can
            // be any step after that entry point.
            Log_Dev.sql.e(getClass(), "migrate", "Version : " + nextVersion);
            Log_Dev.sql.e(getClass(), "migrate", e.getMessage());
            // The toast needs a context from CommonsCore. When none is registered, the failure is
            // only logged.
            if (CommonsCore.getContext() != null) {
                final Exception finalE = e;
                // A Toast has to be created on a thread with a looper, so the message is posted to
                // the main looper instead of being shown from the calling thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(CommonsCore.getContext(), finalE.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        } finally {
            // The transaction always ends here. It commits only if setTransactionSuccessful ran;
            // otherwise the pass is rolled back.
            this.database.endTransaction();
            // The version is read after endTransaction so that it reflects what the database
            // actually kept.
            final int actualVersion = this.database.getVersion();
            // Logs only when the version rose, for example "140 => 145". A pass that ran no step
            // writes no start-up line.
            if(actualVersion > currentVersion) {
                Log_Dev.start.i(DBMigrationManager.class, "migrate", "Migration de la base de donnée " + currentVersion + " => " + actualVersion);
            }
        }
    }

    /**
     * Adds four ordinary, non-unique indexes on commandes columns used for lookups. IF NOT EXISTS
     * lets the step meet an index of the same name without failing.
     */
    private void migration145() {
        database.execSQL("CREATE INDEX IF NOT EXISTS index_id_client_commandes ON commandes(id_client)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_code_barre_commandes ON commandes(code_barre)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_ref_externe_commandes ON commandes(ref_externe)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_ref_commande_commandes ON commandes(ref_commande)");
        database.setVersion(VERSION_145);
    }

    /**
     * Adds two creator columns to clients. The default '' is written into the DEFAULT clause as
     * given, so rows that already exist hold an empty string in these INTEGER columns rather than
     * NULL.
     */
    private void migration144() {
        addColumnIfNotExists("clients", "id_vendeur_creation", "INTEGER", "''");
        addColumnIfNotExists("clients", "id_magasin_creation", "INTEGER", "''");
        database.setVersion(VERSION_144);
    }

    /**
     * Creates the label-printer table with an integer key and text fields for connection type,
     * address and pairing status. IF NOT EXISTS lets the step run on a base that already has the
     * table.
     */
    private void migration143() {
        database.execSQL("CREATE TABLE IF NOT EXISTS peripheriques_imprimantes_etiquettes" +
                "( " +
                "id_imprimante_etiquette INTEGER PRIMARY KEY" +
                ", " +
                "libelle_imprimante_etiquette TEXT" +
                ", " +
                "marque_imprimante_etiquette TEXT" +
                ", " +
                "modele_imprimante_etiquette TEXT" +
                ", " +
                "type_connexion TEXT" +
                ", " +
                "adresse TEXT" +
                ", " +
                "statut_appairage TEXT" +
                ", " +
                "uuid_lm TEXT" +
                ")");
        database.setVersion(VERSION_143);
    }

    /**
     * Adds is_chiffre_affaires with default 1 to articles and to the five document line tables, so
     * every existing row counts as 1 from now on. Each of the five document header tables then
     * gets ca_ht and ca_ttc.
     */
    private void migration142() {
        addColumnIfNotExists("articles", "is_chiffre_affaires", "INTEGER", "1");

        addColumnIfNotExists("blcs_contenu", "is_chiffre_affaires", "INTEGER", "1");
        addColumnIfNotExists("devis_contenu", "is_chiffre_affaires", "INTEGER", "1");
        addColumnIfNotExists("ventes_contenu", "is_chiffre_affaires", "INTEGER", "1");
        addColumnIfNotExists("factures_contenu", "is_chiffre_affaires", "INTEGER", "1");
        addColumnIfNotExists("commandes_contenu", "is_chiffre_affaires", "INTEGER", "1");

        // ca_ht and ca_ttc are added with no default and then filled by the UPDATE that follows.
        // Each column must exist before its UPDATE runs. Every row is copied: a sale with
        // montant_ttc 12.50 gets ca_ttc 12.50.
        addColumnIfNotExists("ventes", "ca_ht", "REAL");
        addColumnIfNotExists("ventes", "ca_ttc", "REAL");
        database.execSQL("UPDATE ventes SET ca_ht = montant_ht, ca_ttc = montant_ttc");

        addColumnIfNotExists("commandes", "ca_ht", "REAL");
        addColumnIfNotExists("commandes", "ca_ttc", "REAL");
        database.execSQL("UPDATE commandes SET ca_ht = montant_ht, ca_ttc = montant_ttc");

        addColumnIfNotExists("blcs", "ca_ht", "REAL");
        addColumnIfNotExists("blcs", "ca_ttc", "REAL");
        database.execSQL("UPDATE blcs SET ca_ht = montant_ht, ca_ttc = montant_ttc");

        addColumnIfNotExists("factures", "ca_ht", "REAL");
        addColumnIfNotExists("factures", "ca_ttc", "REAL");
        database.execSQL("UPDATE factures SET ca_ht = montant_ht, ca_ttc = montant_ttc");

        addColumnIfNotExists("devis", "ca_ht", "REAL");
        addColumnIfNotExists("devis", "ca_ttc", "REAL");
        database.execSQL("UPDATE devis SET ca_ht = montant_ht, ca_ttc = montant_ttc");
        database.setVersion(VERSION_142);
    }

    /**
     * Inserts a counter row of type note_de_frais into code_barre_index, starting at '00000000'
     * and stamped with the current time, in the same form migration92 uses for 'fac'. There is no
     * existence check; this step is reached only through case VERSION_141, which runs once per
     * base.
     */
    private void migration141() {
        database.execSQL("INSERT INTO code_barre_index('ref_cab_type', 'last_index', 'date_last_maj') VALUES ('note_de_frais', '00000000', DATETIME('now'))");
        database.setVersion(VERSION_141);
    }

    /**
     * An empty default is turned into '' by addColumnIfNotExists, so archives_nf.poids defaults to
     * ''. Both version columns default to 1, so orders and print history rows that already exist
     * read as version 1.
     */
    private void migration140() {
        addColumnIfNotExists("archives_nf", "poids", "TEXT", "");
        addColumnIfNotExists("commandes", "version", "TEXT", "1");
        addColumnIfNotExists("historique_impressions", "version", "TEXT", "1");
        database.setVersion(VERSION_140);
    }

    /**
     * Batch for stored versions 125 to 138. Every merge step runs no matter where the base
     * started, so each one guards itself with IF NOT EXISTS, a table check or
     * addColumnIfNotExists. migration127 only writes 127 partway through, and the last call lifts
     * the base to 139.
     */
    private void migration139() {
        merge126();
        migration127();
        merge128();
        merge129();
        merge130();
        merge131();
        merge134();
        merge135();
        merge136();
        merge137();
        merge138();
        database.setVersion(VERSION_139);
    }

    /**
     * Ajout du champs type_doc dans la table vente_effets
     */
    private void merge138() {
        // The fourth argument is written into the DEFAULT clause exactly as given, and rows
        // already in vente_effets take that default.
        addColumnIfNotExists("vente_effets", "type_doc", "TEXT", "ventes");
    }

    /**
     * Creates the customer-display table only when it is absent, so running this batch again does
     * not fail. id_terminal links each display to a terminal by id.
     */
    private void merge137() {
        database.execSQL("CREATE TABLE IF NOT EXISTS peripheriques_afficheurs_clients" +
                "( " +
                "id_afficheur INTEGER PRIMARY KEY" +
                ", " +
                "ref_interne TEXT" +
                ", " +
                "libelle_afficheur TEXT" +
                ", " +
                "id_terminal INTEGER" +
                ", " +
                "version_afficheur TEXT" +
                ", " +
                "bt_name TEXT" +
                ", " +
                "uuid TEXT" +
                ", " +
                "address TEXT" +
                ")");
    }

    /**
     * Rows already in vendeurs take the default passed here. addColumnIfNotExists writes that text
     * into the DEFAULT clause unchanged.
     */
    private void merge136() {
        addColumnIfNotExists("vendeurs", "encryption_methode", "TEXT", "md5");
    }

    /**
     * Both content tables get the same id column with no default, so their existing rows hold
     * NULL.
     */
    private void merge135() {
        addColumnIfNotExists("tiroir_caisses_apports_contenu", "id_tiroir_caisse_move", "INTEGER");
        addColumnIfNotExists("tiroir_caisses_prelevements_contenu", "id_tiroir_caisse_move", "INTEGER");
    }

    /**
     * Adds a line status and an order preparation status with no default, so existing orders and
     * order lines hold NULL. The method is protected, so a subclass can override it.
     */
    protected void merge134() {
        addColumnIfNotExists("commandes_contenu", "statut", "TEXT");
        addColumnIfNotExists("commandes", "statut_ordre_preparation", "TEXT");
    }


    /**
     * Both tables depend on a single check of bons_preparations_events, so histo_commandes is
     * created only when that other table is missing too. The plain CREATE TABLE for
     * histo_commandes throws if that table already exists on its own.
     */
    protected void merge131() {
        if (!checkTableExist("bons_preparations_events")) {
            database.execSQL("CREATE TABLE bons_preparations_events (id_bdp_event INTEGER PRIMARY KEY,uuid_bdp TEXT,uuid_bdp_event TEXT,ref_type_event TEXT,details_event TEXT,date TEXT,id_user INTEGER,id_zones TEXT)");
            database.execSQL("CREATE TABLE histo_commandes  (id_histo_cdc INTEGER PRIMARY KEY,uuid_cdc TEXT,ref_type_histo TEXT,details_histo TEXT,date TEXT,id_user INTEGER,terminal_source TEXT)");
        }
    }

    private void merge130() {
        addColumnIfNotExists("pieces", "lib_piece", "TEXT");
    }

    /**
     * The table check is what lets this plain CREATE TABLE survive a second pass through
     * migration139.
     */
    protected void merge129() {
        if (!checkTableExist("ticket_motif_duplicata")) {
            database.execSQL("CREATE TABLE ticket_motif_duplicata( id_ticket_motif_duplicata INTEGER PRIMARY KEY,uuid_lm TEXT,lib TEXT,actif INTEGER,systeme INTEGER,ref_interne TEXT)");
        }
    }

    /**
     * Adds a status, a printer uuid and a document reference to historique_impressions. None has a
     * default, so print history rows that already exist hold NULL in all three.
     */
    protected void merge128() {
        addColumnIfNotExists("historique_impressions", "statut", "TEXT");
        addColumnIfNotExists("historique_impressions", "uuid_printer", "TEXT");
        addColumnIfNotExists("historique_impressions", "ref_doc", "TEXT");
    }

    /**
     * Does nothing except write 127. migration139 calls it between merge126 and merge128, so the
     * stored number passes through 127 before the final 139.
     */
    protected void migration127() {
        database.setVersion(VERSION_127);
    }

    /**
     * Tags the five document header tables with a source_logiciel column. It then reduces
     * vendeurs_logins to one row per (id_vendeur, ref_vendeur_login_type) before enforcing that
     * pair as unique.
     */
    protected void merge126() {
        addColumnIfNotExists("ventes", "source_logiciel", "TEXT");
        addColumnIfNotExists("devis", "source_logiciel", "TEXT");
        addColumnIfNotExists("factures", "source_logiciel", "TEXT");
        addColumnIfNotExists("commandes", "source_logiciel", "TEXT");
        addColumnIfNotExists("blcs", "source_logiciel", "TEXT");
        // The DELETE has to come before the unique index. For example, with two rows for seller 5
        // and type 'nfc' at rowids 3 and 9, creating the index would fail; after the DELETE only
        // rowid 3 remains.
        database.execSQL("DELETE FROM vendeurs_logins WHERE rowid NOT IN (SELECT min(rowid) FROM vendeurs_logins GROUP BY id_vendeur, ref_vendeur_login_type )");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_index_id_vendeur_login ON vendeurs_logins(id_vendeur, ref_vendeur_login_type)");
    }


    /**
     * Batch for stored versions 107 to 124. The twelve merge steps run unconditionally and guard
     * themselves so they can be repeated. Steps 120 to 124 run only for bases still at 119 or
     * lower, because a base already at 120 or more has them.
     */
    protected void migration125() {
        merge108();
        merge109();
        merge110();
        merge111();
        merge112();
        merge113();
        merge114();
        merge115();
        merge116();
        merge117();
        merge118();
        merge119();
        // No merge step writes a version, so getVersion still returns the value from before this
        // method. Entered after migration107 it returns 107 and runs steps 120 to 124; entered
        // from a stored 121 it returns 121 and skips them.
        if (database.getVersion() <= VERSION_119) {
            migration120();
            migration121();
            migration122();
            migration123();
            migration124();
        }
        database.setVersion(VERSION_125);
    }

    /**
     * Creates the category condition table and three indexes. The first index is on
     * am_conditions_types_type_vente, which migration122 creates just before this step inside the
     * same gated block, so the two calls must stay in this order.
     */
    protected void migration124() {
        //AM
        database.execSQL("CREATE TABLE IF NOT EXISTS am_conditions_types_ekat " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " " +
                "id_am_condition INTEGER, " +
                "id_art_categ INTEGER, " +
                "start_date TEXT, " +
                "end_date TEXT" +
                ")");
        // A unique index on (id_am_condition, type_vente) means a condition can list each sale
        // type at most once. Duplicate pairs already in the table make this statement throw.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_condition_type_vente_id_condition ON am_conditions_types_type_vente(id_am_condition, type_vente)");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_unik_couple_condition_type_ekat_id_condition ON am_conditions_types_ekat(id_am_condition, id_art_categ)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_condition_ekat_id_condition ON am_conditions_types_ekat(id_am_condition)");
    }

    protected void migration123() {
        addColumnIfNotExists("articles", "details_taxes", "TEXT");
    }

    /**
     * The table has an autoincrement id and no unique key of its own; uniqueness of the pair comes
     * from the index that migration124 adds.
     */
    protected void migration122() {
        database.execSQL("CREATE TABLE IF NOT EXISTS am_conditions_types_type_vente " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " " +
                "id_am_condition INTEGER, " +
                "type_vente TEXT" +
                ")");
    }

    /**
     * The four columns are the same ones merge116 adds, and merge116 runs earlier in migration125,
     * so these calls find the columns and return. The status remap is the part of this step that
     * still has an effect on bases at 119 or lower.
     */
    protected void migration121() {
        addColumnIfNotExists("commandes", "livraison_id_magasin", "INTEGER");
        addColumnIfNotExists("livraison_modes", "id_article", "INTEGER");
        addColumnIfNotExists("livraison_modes", "magasins_autorises", "TEXT");
        addColumnIfNotExists("commandes_contenu", "infos_supp", "TEXT");
        refactoStatutCommande();
    }

    /***
     * Gère la correspondance de valeur pour statut des commandes
     */
    protected void refactoStatutCommande() {
        // The order of the four UPDATEs matters. 'encours' is renamed to 'encoursdetraitement'
        // before 'apreparer' takes the name 'encours'. In the reverse order, an order that was
        // 'apreparer' would end up as 'encoursdetraitement'.
        database.execSQL("UPDATE commandes SET commande_statut = 'annulee' WHERE commande_statut = 'annule'");
        database.execSQL("UPDATE commandes SET commande_statut = 'traitee' WHERE commande_statut = 'validee'");
        database.execSQL("UPDATE commandes SET commande_statut = 'encoursdetraitement' WHERE commande_statut = 'encours'");
        database.execSQL("UPDATE commandes SET commande_statut = 'encours' WHERE commande_statut = 'apreparer'");
    }

    /**
     * Adds a sales zone id to sales and to sale lines, and creates the zone table. This step is
     * reached only from migration125 for bases at 119 or lower.
     */
    private void migration120() {
        addColumnIfNotExists("ventes", "id_zone_vente", "INTEGER");
        addColumnIfNotExists("ventes_contenu", "id_zone_vente", "INTEGER");
        database.execSQL("CREATE TABLE IF NOT EXISTS magasins_zones_ventes" +
                " " +
                "( " +
                "id_zone_vente INTEGER PRIMARY KEY" +
                ", " +
                "ref_interne TEXT" +
                ", " +
                "lib TEXT" +
                ")");
    }

    /**
     * Unique index on clients(uuid_lm). SQLite lets several NULLs exist under it, but two rows
     * with the same non-null uuid_lm make the statement throw, and migrate then rolls back the
     * pass.
     */
    void merge119() {
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unik_clients_uuid_index ON clients(uuid_lm)");
    }

    /**
     * Both columns have no default, so loyalty accounts and print history rows that already exist
     * hold NULL.
     */
    void merge118() {
        addColumnIfNotExists("fidelite_comptes", "client_uuid_lm", "TEXT");
        addColumnIfNotExists("historique_impressions", "infos_supp", "TEXT");
    }

    /**
     * A single text column on clients with no default, so existing clients hold NULL.
     */
    void merge117() {
        addColumnIfNotExists("clients", "type_facturation", "TEXT");
    }

    /**
     * Adds the same four columns as migration121. Bases entering at 120 or above skip
     * migration121, and this is how they still get these columns.
     */
    void merge116() {
        addColumnIfNotExists("commandes", "livraison_id_magasin", "INTEGER");
        addColumnIfNotExists("livraison_modes", "id_article", "INTEGER");
        addColumnIfNotExists("livraison_modes", "magasins_autorises", "TEXT");
        addColumnIfNotExists("commandes_contenu", "infos_supp", "TEXT");
        // Bases at 119 or lower get the status remap from migration121 later in the same pass.
        if (database.getVersion() > VERSION_119) {
            refactoStatutCommande();
        }
        // Keeps the lowest rowid for each (id_article, id_article_effet) pair so that the unique
        // index on the next line can be built. For example, links at rowids 2 and 6 for the same
        // pair leave only rowid 2.
        database.execSQL("DELETE FROM articles_effets_associes WHERE rowid NOT IN (SELECT MIN(rowid) FROM articles_effets_associes GROUP BY id_article, id_article_effet)");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unik_couple_articles_effets_associes ON articles_effets_associes(id_article, id_article_effet)");

        // IF NOT EXISTS lets the batch run again on a base that already has the bounds table. min
        // and max are stored as TEXT.
        database.execSQL("CREATE TABLE IF NOT EXISTS am_conditions_types_client_caracs_bornes " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " " +
                "id_am_condition INTEGER, " +
                "id_carac INTEGER, " +
                "min TEXT, " +
                "max TEXT" +
                ")");
    }

    /**
     * changeTableZonePrepa is empty in this class. It runs inside the pass's transaction, so any
     * statements a subclass adds there are committed or rolled back together with the other steps.
     */
    void merge115() {
        addColumnIfNotExists(database, "peripheriques_imprimantes", "gestion_liasse", "INTEGER");
        changeTableZonePrepa();
    }

    /**
     * The whole backfill is gated on id_caisse_origine being absent, so it runs in a single pass.
     * After that pass the column exists and the block is skipped, while the two vendeurs columns
     * below are still checked on every pass.
     */
    void merge114() {
        if (!QueryExecutor.tableHasColumn(database, "commandes", "id_caisse_origine")) {
            addColumnIfNotExists(database, "commandes", "id_caisse_origine", "INTEGER", "''");
            addColumnIfNotExists(database, "commandes", "id_caisse_livraison", "INTEGER", "''");
            // Reads the terminal's internal reference from entreprise_configurations. A null,
            // empty or whitespace-only result fails the isNotBlank check below, and the column
            // then keeps its default.
            String refCaisse = DatabaseMaster.getInstance().rawSelectValue(database, "SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'terminal_ref_interne'");
            Log_Dev.commande.i(DBMigrationManager.class, "merge114", "QueryRefCaisse : SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'terminal_ref_interne'\nRefCaisse : " + refCaisse);
            if (StringUtils.isNotBlank(refCaisse)) {
                // There is no WHERE clause, so every order already stored is stamped with this
                // terminal's reference. The value is passed as a bound argument, so quotes in it
                // need no escaping. ref_caisse_origine comes from merge113, which migration125
                // runs just before this method.
                database.execSQL("UPDATE commandes SET ref_caisse_origine = ?", new Object[]{refCaisse});
            }
            // Same lookup and blank check for the terminal id, which fills the id_caisse_origine
            // column added two statements earlier with DEFAULT ''.
            String idCaisse = DatabaseMaster.getInstance().rawSelectValue(database, "SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'terminal_id'");
            Log_Dev.commande.i(DBMigrationManager.class, "merge114", "QueryIdCaisse : SELECT configuration_value FROM entreprise_configurations WHERE configuration_key = 'terminal_id'\nIdCaisse : " + idCaisse);
            if (StringUtils.isNotBlank(idCaisse)) {
                // The id arrives as a string and is bound as such. Under the column's INTEGER
                // affinity, a numeric string such as "12" is stored as the integer 12.
                database.execSQL("UPDATE commandes SET id_caisse_origine = ?", new Object[]{idCaisse});
            }
        }
        // These two vendeurs columns are outside the gate, so they are checked on every pass
        // through migration125.
        addColumnIfNotExists(database, "vendeurs", "date_actif_debut", "TEXT");
        addColumnIfNotExists(database, "vendeurs", "date_actif_fin", "TEXT");
    }

    /**
     * Creates ref_caisse_origine with DEFAULT '', and merge114 fills it right after this step in
     * migration125. The two limite counters and gestion_sn_automatique have no default.
     */
    void merge113() {
        addColumnIfNotExists(database, "commandes", "ref_caisse_origine", "TEXT", "''");
        addColumnIfNotExists(database, "am_conditions_types_clients_compteur", "limite", "INTEGER");
        addColumnIfNotExists(database, "am_conditions_types_clients_compteur_ref_interne", "limite", "INTEGER");
        addColumnIfNotExists(database, "articles", "gestion_sn_automatique", "INTEGER");
    }

    /**
     * Both commandes columns default to ''. The liaison table then records links between a quote
     * and a sale, with a link type and a creation date.
     */
    void merge112() {
        addColumnIfNotExists(database, "commandes", "cab", "TEXT", "''");
        addColumnIfNotExists(database, "commandes", "ref_externe", "TEXT", "''");
        // The table check wraps a CREATE that already says IF NOT EXISTS; either one alone would
        // keep a second pass from failing.
        if (!QueryExecutor.checkIfTableExist(database, "liaisons_devis_ventes")) {
            String builder = "CREATE TABLE IF NOT EXISTS " +
                    "'liaisons_devis_ventes' (" +
                    "'id_liaison' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "'id_devis' INTEGER," +
                    "'id_vente' INTEGER," +
                    "'id_liaison_type' TEXT," +
                    "'date_creation' TEXT" +
                    ")";
            database.execSQL(builder);
        }
    }

    /**
     * Delivery modes get frais_port with DEFAULT '', so existing modes read an empty string. After
     * that comes the one-time move of the print log.
     */
    void merge111() {
        addColumnIfNotExists(database, "livraison_modes", "frais_port", "TEXT", "''");
        // The transfer runs only while the old impressions table still exists. The DROP at the end
        // means every later pass skips this block.
        if (QueryExecutor.checkIfTableExist(database, "impressions")) {
            /* Transfert de la table impressions vers historique_impressions, puis suppression de impressions */
            String builder1 = "CREATE TABLE IF NOT EXISTS historique_impressions" +
                    "(" +
                    "'id_impression' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "'uuid_lm' TEXT," +
                    "'type_objet' TEXT," +
                    "'uuid_lm_objet' TEXT," +
                    "'date' TEXT," +
                    "'id_vendeur' INT," +
                    "'numero_impression' INT," +
                    "'type_destination' TEXT," +
                    "'detail_destination' TEXT," +
                    "'json' TEXT," +
                    "'norme' TEXT" +
                    ")";
            database.execSQL(builder1);
            // Copies columns by explicit pairs and renames them along the way: id_objet goes to
            // uuid_lm_objet, nb_impression to numero_impression, type_impression to
            // type_destination and imprime to json. id_impression values are kept, while uuid_lm
            // and detail_destination start as NULL.
            String builder2 = "INSERT INTO historique_impressions (id_impression, type_objet, uuid_lm_objet, date, id_vendeur, numero_impression, type_destination, json, norme) " +
                    "SELECT " +
                    " id_impression," +
                    " type_objet," +
                    " id_objet," +
                    " date," +
                    " id_vendeur," +
                    " nb_impression," +
                    " type_impression," +
                    " imprime," +
                    " norme" +
                    " FROM impressions;";
            database.execSQL(builder2);
            // The DROP runs only after the INSERT has succeeded. If the INSERT throws, the DROP is
            // skipped and migrate rolls back the pass, so the source rows are kept.
            String builder3 = "DROP TABLE impressions";
            database.execSQL(builder3);
        }
    }

    /**
     * Adds one permission row if it is missing, plus two columns on sauvegardes.
     */
    private void merge110() {
        // queryNumEntries counts the rows that match the WHERE text. The insert runs only when
        // that count is 0, so running the batch again does not add a second row.
        long nbPermission = DatabaseUtils.queryNumEntries(database, "permissions", "ref_permission = 'perm_supprimer_ligne_servie'");
        if (nbPermission == 0) {
            // Positional insert with the explicit id 60, following ids 1 to 59 written by
            // addPermissions. The label is in double quotes because it contains an apostrophe;
            // SQLite reads it as a string since no column has that name.
            database.execSQL("INSERT INTO permissions VALUES (60, 'perm_supprimer_ligne_servie', \"Forcer la suppression d'une ligne servie\", 'desc')");
        }
        addColumnIfNotExists("sauvegardes", "content_type", "TEXT");
        addColumnIfNotExists("sauvegardes", "destination", "TEXT");
    }

    /**
     * Removes duplicate client characteristics and enforces uniqueness only when clients_caracs
     * exists, then adds a size column to sauvegardes.
     */
    private void merge109() {
        // For example, rows (rowid 4, client 1, carac 2) and (rowid 8, client 1, carac 2) leave
        // only rowid 4. The unique index on (id_client, id_carac) is created only after that
        // DELETE.
        if (checkTableExist("clients_caracs")) {
            String QUERY_DELETE_DOUBLON = "DELETE FROM clients_caracs WHERE rowid NOT IN (SELECT min(rowid) FROM clients_caracs GROUP BY id_client, id_carac )";
            database.execSQL(QUERY_DELETE_DOUBLON);
            String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS couple_unik_index_clients_caracs ON clients_caracs(id_client, id_carac)";
            database.execSQL(QUERY_CREATE_INDEX);
        }
        addColumnIfNotExists("sauvegardes", "poids", "INTEGER");
    }

    /**
     * Creates the monetary device table if it is absent, then rebuilds the event history tables
     * once.
     */
    private void merge108() {
        if (!checkTableExist("peripheriques_monnayeur")) {
            database.execSQL("CREATE TABLE peripheriques_monnayeur( id_monnayeur INTEGER PRIMARY KEY,uuid_lm TEXT,lib_monnayeur TEXT,id_magasin INTEGER,marque_monnayeur TEXT,modele_monnayeur TEXT,type_connexion TEXT,adresse TEXT,id_devise INTEGER,date_last_maj TEXT,source_last_maj TEXT,id_user_last_maj TEXT,statut_appairage INTEGER,archive INTEGER,actif INTEGER)");
        }
        // Returns early once historique_events_vendeur exists, so the drops, the creates and the
        // multi-row INSERT below run in one pass only. Anything added below this line is skipped
        // on bases that have already been through it.
        if (checkTableExist("historique_events_vendeur")) return;
        // Drops the tables with a double underscore in their names, which earlier steps such as
        // migration20 write to. The tables created next use the single-underscore names.
        database.execSQL("DROP TABLE IF EXISTS historique__events_types");
        database.execSQL("DROP TABLE IF EXISTS historique__events_actions");
        database.execSQL("CREATE TABLE IF NOT EXISTS historique_events_actions(ref_histo_event_action TEXT,ref_type_event TEXT,lib TEXT,tag_lib TEXT,actif INT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS historique_events_vendeur(id_histo INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT,id_user INTEGER,id_superviseur INTEGER,ref_histo_event_action TEXT,type_objet TEXT,uuid_lm_objet INTEGER,params TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS historique_events_systeme(id_histo INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,ref_histo_event_action INTEGER,params TEXT)");
        // A single INSERT with 25 tuples: 21 of type 'vendeur' and 4 of type 'systeme', all with
        // actif 1 and with lib and tag_lib equal to the reference. historique_events_actions has
        // no key, so the early return above is the only thing that prevents duplicate rows.
        String QUERY_ADD_ACTIONS = "INSERT INTO historique_events_actions (ref_histo_event_action, ref_type_event, lib, tag_lib, actif) VALUES ('PANIER_DOWNGRADE_QTE_LINE', 'vendeur', 'PANIER_DOWNGRADE_QTE_LINE', 'PANIER_DOWNGRADE_QTE_LINE', 1),('PANIER_UPDATE_PU_LINE', 'vendeur', 'PANIER_UPDATE_PU_LINE', 'PANIER_UPDATE_PU_LINE', 1),('PANIER_UPDATE_TVA_LINE', 'vendeur', 'PANIER_UPDATE_TVA_LINE', 'PANIER_UPDATE_TVA_LINE', 1),('PANIER_UPDATE_REMISE_LINE', 'vendeur', 'PANIER_UPDATE_REMISE_LINE', 'PANIER_UPDATE_REMISE_LINE', 1),('PANIER_UPDATE_VENDEUR_LINE', 'vendeur', 'PANIER_UPDATE_VENDEUR_LINE', 'PANIER_UPDATE_VENDEUR_LINE', 1),('PANIER_DELETE_LINE', 'vendeur', 'PANIER_DELETE_LINE', 'PANIER_DELETE_LINE', 1),('PANIER_UPDATE_REMISE_GLOBALE', 'vendeur', 'PANIER_UPDATE_REMISE_GLOBALE', 'PANIER_UPDATE_REMISE_GLOBALE', 1),('PANIER_ATTENTE_REPRISE', 'vendeur', 'PANIER_ATTENTE_REPRISE', 'PANIER_ATTENTE_REPRISE', 1),('SOLDE_CARTE_CADEAU_CONSULT', 'vendeur', 'SOLDE_CARTE_CADEAU_CONSULT', 'SOLDE_CARTE_CADEAU_CONSULT', 1),('SOLDE_CARTE_CASHLESS_CONSULT', 'vendeur', 'SOLDE_CARTE_CASHLESS_CONSULT', 'SOLDE_CARTE_CASHLESS_CONSULT', 1),('SOLDE_PORTE_MONNAIE_CONSULT', 'vendeur', 'SOLDE_PORTE_MONNAIE_CONSULT', 'SOLDE_PORTE_MONNAIE_CONSULT', 1),('USER_LOGIN', 'vendeur', 'USER_LOGIN', 'USER_LOGIN', 1),('USER_DECONNEXION', 'vendeur', 'USER_DECONNEXION', 'USER_DECONNEXION', 1),('TPV_OUVERTURE', 'vendeur', 'TPV_OUVERTURE', 'TPV_OUVERTURE', 1),('TPV_CLOTURE', 'vendeur', 'TPV_CLOTURE', 'TPV_CLOTURE', 1),('PANIER_UPDATE_TARIF', 'vendeur', 'PANIER_UPDATE_TARIF', 'PANIER_UPDATE_TARIF', 1),('PANIER_UPDATE_TARIF_LINE', 'vendeur', 'PANIER_UPDATE_TARIF_LINE', 'PANIER_UPDATE_TARIF_LINE', 1),('PANIER_DELETE', 'vendeur', 'PANIER_DELETE', 'PANIER_DELETE', 1),('REGLEMENT_ANNULATION', 'vendeur', 'REGLEMENT_ANNULATION', 'REGLEMENT_ANNULATION', 1),('TIROIR_CAISSE_OUVERTURE', 'vendeur', 'TIROIR_CAISSE_OUVERTURE', 'TIROIR_CAISSE_OUVERTURE', 1),('SUPERVISEUR_INTERVENTION', 'vendeur', 'SUPERVISEUR_INTERVENTION', 'SUPERVISEUR_INTERVENTION', 1),('MAJ_APK', 'systeme', 'MAJ_APK', 'MAJ_APK', 1),('LAUNCH_APP', 'systeme', 'LAUNCH_APP', 'LAUNCH_APP', 1),('SAVE_GENERATED', 'systeme', 'SAVE_GENERATED', 'SAVE_GENERATED', 1),('SAVE_SENT', 'systeme', 'SAVE_SENT', 'SAVE_SENT', 1)";
        database.execSQL(QUERY_ADD_ACTIONS);
    }

    /**
     * Adds preparation zones to printers, creates the third-party client id table, then makes sure
     * the payment terminal tables have the id_terminal_paiement layout.
     */
    protected void migration107() {
        addColumnIfNotExists("peripheriques_imprimantes", "preparations_zones", "TEXT");
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "'clients_id_tiers' (" +
                "'id_client_tiers' INTEGER PRIMARY KEY AUTOINCREMENT," +
                "'id_client' INTEGER," +
                "'refs_tiers' TEXT," +
                "'ref_client_tiers' TEXT," +
                "'uuid_client_tiers' TEXT," +
                "'date_ajout' TEXT" +
                ")");
        // Errors in this block are logged and not rethrown. The step still writes 107 and the pass
        // goes on even if the payment terminal tables could not be rebuilt.
        try {
            // A peripheriques_tpe without id_terminal_paiement, such as the three-column table
            // from migration87, is dropped together with its rows so that the CREATE below builds
            // the new layout. A table that already has the column is left untouched.
            if (!checkColumnExist("peripheriques_tpe", "id_terminal_paiement")) {
                database.execSQL("DROP TABLE peripheriques_tpe");
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "'peripheriques_tpe' (" +
                    "'id_terminal_paiement' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "'uuid_lm' TEXT," +
                    "'lib_terminal_paiement' TEXT," +
                    "'id_magasin' INTEGER," +
                    "'marque_terminal' TEXT," +
                    "'modele_terminal' TEXT," +
                    "'protocole' TEXT," +
                    "'uuid_config_monetique' TEXT," +
                    "'params' TEXT," +
                    "'type_connexion' TEXT," +
                    "'adresse' TEXT," +
                    "'statut_appairage' INTEGER," +
                    "'config_setup_rc' TEXT," +
                    "'device_identification' TEXT," +
                    "'device_identification_type' TEXT," +
                    "'archive' INTEGER," +
                    "'date_last_maj' TEXT," +
                    "'source_last_maj' TEXT," +
                    "'id_user_last_maj' TEXT" +
                    ")");
            // Table of payment configurations, each with a protocol and a params_config text,
            // keyed by an autoincrement id. IF NOT EXISTS keeps a second pass from failing.
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "'peripheriques_tpes_configs_monetiques' (" +
                    "'id_configuration_monetique' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "'uuid_lm' TEXT," +
                    "'lib_config_monetique' TEXT," +
                    "'protocole' TEXT," +
                    "'params_config' TEXT" +
                    ")");
        } catch (Exception e) {
            Log_Dev.sql.e(DBMigrationManager.class, "migration104", e.getMessage(), e);
        }
        database.setVersion(VERSION_107);
    }

    /**
     * Regroupe les migrations 93 à 102.
     */
    protected void migration103() {
        // Replays the whole 93 to 102 batch for any stored version from 92 to 102. It alternates
        // between the plain and the GL steps, each writing its own number, and the final
        // setVersion settles on 103.
        migration93();

        migration93GL();
        migration94();
        migration94GL();
        migration95();
        // migration95GL has to run before migration97GL. The factures rebuild in migration97GL
        // copies date_vente out of the old table, and migration95GL is what adds that column.
        migration95GL();
        migration96GL();
        migration97();
        migration97GL();
        migration98GL();
        migration99GL();
        migration100GL();
        migration101GL();
        migration102GL();

        // The index from migration100GL is dropped and created again, so every pass through this
        // batch ends with the same unique index on (id_magasin, id_carac). Duplicate pairs in
        // magasins_caracs make the CREATE throw.
        database.execSQL("DROP INDEX IF EXISTS unik_couple_magasins_caracs");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unik_couple_magasins_caracs ON magasins_caracs(id_magasin, id_carac)");
        database.setVersion(103);
    }

    /**
     * Rebuilds both ESB queues: it renames them aside, recreates them with AUTOINCREMENT ids,
     * copies every listed column by name and drops the renamed copies. The sequence is the same as
     * in migration94GL.
     */
    protected void migration99() {
        database.execSQL("ALTER TABLE esb_reception_queue RENAME TO esb_reception_queue_old");
        database.execSQL("ALTER TABLE esb_emission_queue RENAME TO esb_emission_queue_old");

        database.execSQL("CREATE TABLE 'esb_reception_queue' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,'ref_msg_type' TEXT,'id_objet_lmb' TEXT,'message' TEXT,'date_creation' TEXT,'date_traitement' TEXT,'statut' INTEGER)");
        database.execSQL("CREATE TABLE 'esb_emission_queue' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,'ref_msg_type' TEXT,'id_objet_rc' INTEGER,'message' TEXT,'date_creation' TEXT,'date_envoi' TEXT)");

        database.execSQL("INSERT INTO esb_reception_queue (id,ref_msg_type,id_objet_lmb,message,date_creation,date_traitement,statut) SELECT id,ref_msg_type,id_objet_lmb,message,date_creation,date_traitement,statut FROM esb_reception_queue_old;");
        database.execSQL("INSERT INTO esb_emission_queue (id,ref_msg_type,id_objet_rc,message,date_creation,date_envoi) SELECT id,ref_msg_type,id_objet_rc,message,date_creation,date_envoi FROM esb_emission_queue_old;");

        database.execSQL("DROP TABLE esb_reception_queue_old");
        database.execSQL("DROP TABLE esb_emission_queue_old");
        database.setVersion(99);
    }

    /**
     * Création de la table des caractéristiques par magasin
     */
    protected void migration98() {
        // Returns early when the table already exists, and still writes 98 on that path. The
        // CREATE below therefore runs only on a base without magasins_caracs.
        if (checkTableExist("magasins_caracs")) {
            database.setVersion(VERSION_98);
            return;
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                " magasins_caracs (" +
                " id_magasin INTEGER," +
                "id_carac INTEGER," +
                "valeur TEXT" +
                ")");
        database.setVersion(98);
    }

    /**
     * Suppression du paramètre rovercash_entreprise_update_level.
     */
    protected void migration97() {
        // Deletes a single configuration key. When the key is absent the DELETE affects no rows,
        // so running the step again is harmless.
        database.execSQL("delete from entreprise_configurations where configuration_key = 'rovercash_entreprise_update_level'");
        database.setVersion(97);
    }

    /**
     * Recrée la table des imprimantes si la colonne "statut_appairage" est absente.
     */
    protected void migration96() {
        // Returns when statut_appairage is already present and writes 96 on that path. Otherwise
        // the printers are copied into a backup table, the original is dropped and the backup
        // takes its name.
        if (checkColumnExist("peripheriques_imprimantes", "statut_appairage")) {
            database.setVersion(VERSION_96);
            return;
        }
        database.execSQL("CREATE TABLE peripheriques_imprimantes_backup(" +
                " id_imprimante INTEGER PRIMARY KEY," +
                "uuid_lm TEXT," +
                "lib_imprimante TEXT," +
                "marque_imprimante TEXT," +
                "modele_imprimante TEXT," +
                "type_connexion TEXT," +
                "adresse TEXT," +
                "tiroir_caisse_actif INTEGER," +
                "afficheur_actif INTEGER," +
                "cheque_lecture INTEGER," +
                "cheque_impression INTEGER," +
                "display_params TEXT," +
                "printing_params TEXT," +
                "sdk_params TEXT," +
                "device_identification TEXT," +
                "local INTEGER," +
                "device_identification_type TEXT," +
                "statut_connexion TEXT," +
                "statut_utilisation INTEGER," +
                "statut_appairage INTEGER" +
                ")");
        database.execSQL("INSERT INTO peripheriques_imprimantes_backup SELECT" +
                " id_imprimante," +
                " uuid_lm," +
                " lib_imprimante," +
                " marque_imprimante," +
                " modele_imprimante," +
                " type_connexion," +
                " adresse," +
                " tiroir_caisse_actif," +
                " afficheur_actif," +
                " cheque_lecture," +
                " cheque_impression," +
                " display_params," +
                " printing_params," +
                " sdk_params," +
                " device_identification," +
                " local," +
                " device_identification_type," +
                " statut_connexion," +
                " statut_utilisation," +
                " statut_appairage" +
                " FROM peripheriques_imprimantes;");
        database.execSQL("DROP TABLE peripheriques_imprimantes");
        database.execSQL("ALTER TABLE peripheriques_imprimantes_backup RENAME TO peripheriques_imprimantes");
        database.setVersion(96);
    }

    /**
     * Links invoices back to their sale through its uuid and barcode. Neither column has a
     * default, so existing invoices hold NULL.
     */
    protected void migration102GL() {
        addColumnIfNotExists("factures", "uuid_vente", "TEXT");
        addColumnIfNotExists("factures", "code_barre_vente", "TEXT");
        database.setVersion(VERSION_102);
    }

    /**
     * Both tables depend only on the check for am_vente_entete. When that table exists neither
     * CREATE runs, and the version is still written.
     */
    private void migration101GL() {
        if (checkTableExist("am_vente_entete")) {
            database.setVersion(VERSION_101);
            return;
        }

        String builder1 = "CREATE TABLE IF NOT EXISTS am_conditions_types_clients_programme_fidelite " +
                "( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " " +
                "id_am_condition INTEGER, " +
                "id_fid_programme INTEGER" +
                ")";
        database.execSQL(builder1);

        // am_vente_entete stores attribute/value rows for each sale header and has no key. Its
        // presence is what the check at the top of this method tests for.
        String q2 = "CREATE TABLE IF NOT EXISTS  am_vente_entete " +
                "( " +
                "id_vente INTEGER, " +
                " " +
                "attribut TEXT, " +
                "id INTEGER, " +
                "valeur TEXT" +
                ")";
        database.execSQL(q2);
        database.setVersion(VERSION_101);
    }

    /**
     * Makes (id_magasin, id_carac) unique in magasins_caracs, a table that migration96GL creates
     * with no key. migration103 drops and recreates this index at the end of the batch.
     */
    private void migration100GL() {
        String query = "CREATE UNIQUE INDEX IF NOT EXISTS unik_couple_magasins_caracs ON magasins_caracs(id_magasin, id_carac)";
        database.execSQL(query);
        database.setVersion(VERSION_100);
    }

    /**
     * Poles get a uuid column with no default; the helper returns early when the column already
     * exists.
     */
    private void migration99GL() {
        addColumnIfNotExists("peripheriques_poles", "uuid_lm", "TEXT");
        database.setVersion(VERSION_99);
    }

    /**
     * The presence of the local column marks the old printer layout. Once the table has been
     * rebuilt without it, later passes return here writing 97, and migration99GL raises the
     * version again straight after.
     */
    protected void migration98GL() {
        if (!checkColumnExist("peripheriques_imprimantes", "local")) {
            database.setVersion(VERSION_97);
            return;
        }
        // The column is added before the rename so that the copy below can select
        // preparations_zones from the old table, even if that table never had the column.
        addColumnIfNotExists("peripheriques_imprimantes", "preparations_zones", "TEXT");
        // Rename, create, copy, drop: the printer table is rebuilt with every column except local.
        database.execSQL("ALTER TABLE peripheriques_imprimantes RENAME TO peripheriques_imprimantes_old");

        String builder = "CREATE TABLE peripheriques_imprimantes(" +
                " id_imprimante INTEGER PRIMARY KEY," +
                "uuid_lm TEXT," +
                "lib_imprimante TEXT," +
                "marque_imprimante TEXT," +
                "modele_imprimante TEXT," +
                "type_connexion TEXT," +
                "adresse TEXT," +
                "tiroir_caisse_actif INTEGER," +
                "afficheur_actif INTEGER," +
                "cheque_lecture INTEGER," +
                "cheque_impression INTEGER," +
                "display_params TEXT," +
                "printing_params TEXT," +
                "sdk_params TEXT," +
                "device_identification TEXT," +
                "device_identification_type TEXT," +
                "preparations_zones TEXT," +
                "statut_appairage INTEGER," +
                "statut_utilisation INTEGER" +
                ")";
        database.execSQL(builder);

        // Every column of the new table is copied by name from the renamed table, so no printer
        // row is lost. local is the only column left behind.
        String query = "INSERT INTO peripheriques_imprimantes" +
                " (id_imprimante" +
                ", uuid_lm" +
                ", lib_imprimante" +
                ", marque_imprimante" +
                ", modele_imprimante" +
                ", type_connexion" +
                "," + "adresse" +
                "," + "tiroir_caisse_actif" +
                "," + "afficheur_actif" +
                "," + "cheque_lecture" +
                "," + "cheque_impression" +
                "," + "display_params" +
                "," + "printing_params" +
                "," + "sdk_params" +
                "," + "device_identification" +
                "," + "device_identification_type" +
                "," + "preparations_zones" +
                "," + "statut_appairage" +
                "," + "statut_utilisation" +
                ")" +
                " SELECT " + "id_imprimante" +
                ", uuid_lm" +
                ", lib_imprimante" +
                ", marque_imprimante" +
                ", modele_imprimante" +
                ", type_connexion" +
                "," + "adresse" +
                "," + "tiroir_caisse_actif" +
                "," + "afficheur_actif" +
                "," + "cheque_lecture" +
                "," + "cheque_impression" +
                "," + "display_params" +
                "," + "printing_params" +
                "," + "sdk_params" +
                "," + "device_identification" +
                "," + "device_identification_type" +
                "," + "preparations_zones" +
                "," + "statut_appairage" +
                "," + "statut_utilisation" +
                " FROM peripheriques_imprimantes_old";
        database.execSQL(query);
        database.execSQL("DROP TABLE peripheriques_imprimantes_old");

        database.setVersion(98);
    }

    /**
     * The adresse column on factures marks the rebuilt layout. A base that already has it returns
     * here with its rows unchanged.
     */
    private void migration97GL() {
        if (checkColumnExist("factures", "adresse")) {
            database.setVersion(VERSION_97);
            return;
        }
        database.execSQL("ALTER TABLE factures RENAME TO factures_old");
        // The new layout adds identity and address columns (civilite, prenom, organisation fields,
        // adresse, cp, ville, pays, id_pays). The copy below maps nom_client into nom, and the
        // other new fields start as NULL.
        database.execSQL("CREATE TABLE factures (id_facture INTEGER PRIMARY KEY,uuid_facture TEXT,code_barre_facture TEXT,ref_lmb_facture TEXT,ref_externe_facture TEXT,facture_statut TEXT,id_vendeur INTEGER,civilite TEXT,prenom TEXT,nom TEXT,organisation_type TEXT,organisation TEXT,organisation_legal_id TEXT,organisation_fiscal_id TEXT,id_client INTEGER,client_ref_interne TEXT,adresse TEXT,cp TEXT,ville TEXT,pays TEXT,id_pays INTEGER,date_saisie TEXT,date_validation TEXT,date_vente TEXT,montant_ht TEXT,montant_ttc TEXT,detail_taxes TEXT,montant_reglements TEXT,detail_reglements TEXT,codec_remise_globale TEXT,signature_base64 TEXT,norme TEXT,base_calcul TEXT)");
        try {
            // The source list reads date_vente from factures_old. That column exists because
            // migration95GL ran earlier in migration103.
            database.execSQL("INSERT INTO factures (id_facture, uuid_facture, code_barre_facture, ref_lmb_facture, ref_externe_facture, facture_statut, id_vendeur, nom, id_client, client_ref_interne, date_saisie, date_validation, date_vente, montant_ht, montant_ttc, detail_taxes, montant_reglements, detail_reglements, codec_remise_globale, signature_base64, norme, base_calcul) SELECT id_facture, uuid_facture, code_barre_facture, ref_lmb_facture, ref_externe_facture, facture_statut, id_vendeur, nom_client, id_client, client_ref_interne, date_saisie, date_validation, date_vente, montant_ht, montant_ttc, detail_taxes, montant_reglements, detail_reglements, codec_remise_globale, signature_base64, norme, base_calcul FROM factures_old");
        } catch (Exception e) {
            // un échec de la copie des anciennes factures annule toute la migration
            throw e;
        }
        // The old table is dropped only after the copy succeeded; a failed copy reaches migrate's
        // catch before this line.
        database.execSQL("DROP TABLE factures_old");
        database.setVersion(VERSION_97);
    }

    /**
     * Creates magasins_caracs only when it is absent, as a table with no primary key. Uniqueness
     * of (id_magasin, id_carac) comes from the index that migration100GL adds.
     */
    private void migration96GL() {
        if (checkTableExist("magasins_caracs")) {
            database.setVersion(VERSION_96);
            return;
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS magasins_caracs ( id_magasin INTEGER,id_carac INTEGER,valeur TEXT)");
        database.setVersion(VERSION_96);
    }

    /**
     * Adds the client uuid to four document header tables. With no default, documents that already
     * exist hold NULL.
     */
    private void migration95() {
        addColumnIfNotExists("ventes", "client_uuid_lm", "TEXT");
        addColumnIfNotExists("devis", "client_uuid_lm", "TEXT");
        addColumnIfNotExists("commandes", "client_uuid_lm", "TEXT");
        addColumnIfNotExists("blcs", "client_uuid_lm", "TEXT");
        database.setVersion(VERSION_95);
    }

    /**
     * The column check makes the backfill run only once. When the column is first added, every
     * invoice present at that moment gets date_vente equal to its date_validation.
     */
    private void migration95GL() {
        if (checkColumnExist("factures", "date_vente")) {
            database.setVersion(VERSION_95);
            return;
        }
        addColumnIfNotExists("factures", "date_vente", "TEXT");
        database.execSQL("UPDATE factures set date_vente = date_validation");
        database.setVersion(VERSION_95);
    }

    /**
     * The early return and addColumnIfNotExists test the same column, so the check only decides
     * which of the two setVersion calls runs; both write 94.
     */
    private void migration94() {
        if (checkColumnExist("bons_preparations_contenu", "details_qte")) {
            database.setVersion(VERSION_94);
            return;
        }
        addColumnIfNotExists("bons_preparations_contenu", "details_qte", "TEXT");
        database.setVersion(VERSION_94);
    }

    /**
     * There is no guard: every pass through migration103 rebuilds both ESB queues and copies every
     * listed column by name. The two tables and the listed columns must exist when the batch
     * starts. The new tables use AUTOINCREMENT ids, and copied rows keep their id values.
     */
    protected void migration94GL() {
        database.execSQL("ALTER TABLE esb_reception_queue RENAME TO esb_reception_queue_old");
        database.execSQL("ALTER TABLE esb_emission_queue RENAME TO esb_emission_queue_old");

        database.execSQL("CREATE TABLE 'esb_reception_queue' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,'ref_msg_type' TEXT,'id_objet_lmb' TEXT,'message' TEXT,'date_creation' TEXT,'date_traitement' TEXT,'statut' INTEGER)");
        database.execSQL("CREATE TABLE 'esb_emission_queue' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,'ref_msg_type' TEXT,'id_objet_rc' INTEGER,'message' TEXT,'date_creation' TEXT,'date_envoi' TEXT)");

        database.execSQL("INSERT INTO esb_reception_queue (id,ref_msg_type,id_objet_lmb,message,date_creation,date_traitement,statut) SELECT id,ref_msg_type,id_objet_lmb,message,date_creation,date_traitement,statut FROM esb_reception_queue_old;");
        database.execSQL("INSERT INTO esb_emission_queue (id,ref_msg_type,id_objet_rc,message,date_creation,date_envoi) SELECT id,ref_msg_type,id_objet_rc,message,date_creation,date_envoi FROM esb_emission_queue_old;");

        database.execSQL("DROP TABLE esb_reception_queue_old");
        database.execSQL("DROP TABLE esb_emission_queue_old");
        database.setVersion(94);
    }

    /**
     * The ticket_json columns go through the guarded helper. The factures part that follows is not
     * guarded and relies on its catch instead.
     */
    private void migration93() {
        addColumnIfNotExists("ventes", "ticket_json", "TEXT");
        addColumnIfNotExists("commandes", "ticket_json", "TEXT");

        // When factures already exists, for example after migration92 in the same pass, the first
        // CREATE throws. The catch then skips the rest of the block, so neither factures_contenu
        // nor the 'fac' counter row is created a second time.
        try {
            String EXECQUERY_CREATE_FACTURE = "CREATE TABLE factures (id_facture INTEGER PRIMARY KEY,uuid_facture TEXT,code_barre_facture TEXT,ref_lmb_facture TEXT,ref_externe_facture TEXT,facture_statut TEXT,id_vendeur INTEGER,id_client INTEGER,nom_client TEXT,client_ref_interne TEXT,date_saisie TEXT,date_validation TEXT,montant_ht TEXT,montant_ttc TEXT,detail_taxes TEXT,montant_reglements TEXT,detail_reglements TEXT,codec_remise_globale TEXT,signature_base64 TEXT,norme TEXT,base_calcul TEXT)";
            database.execSQL(EXECQUERY_CREATE_FACTURE);
            String EXECQUERY_CREATE_FACTURE_CONTENU = "CREATE TABLE factures_contenu (id_facture_contenu INTEGER PRIMARY KEY,uuid_facture_contenu TEXT,id_facture TEXT,numero_ligne INTEGER,id_article INTEGER,lib TEXT,commentaire TEXT,qte INTEGER,details_qte TEXT,qte_nb_decimales TEXT,pu_ht TEXT,pu_ttc TEXT,details_pu TEXT,id_tarif INTEGER,price_nb_decimales TEXT,montant_ht TEXT,montant_ttc TEXT,detail_taxes TEXT,detail_remises TEXT,montant_ttc_hors_rem_globale TEXT,montant_ht_hors_rem_globale TEXT,parent_id_facture_contenu TEXT,composition TEXT,codec_personnalisation TEXT,detail_vendeur TEXT,norme TEXT,infos_supp TEXT)";
            database.execSQL(EXECQUERY_CREATE_FACTURE_CONTENU);
            String query = "INSERT INTO code_barre_index('ref_cab_type', 'last_index', 'date_last_maj') VALUES ('fac', '00000000', DATETIME('now'))";
            database.execSQL(query);
        } catch (Exception ignored) {
        }
        // These two sale columns are added whether or not the block above succeeded.
        addColumnIfNotExists("ventes", "uuid_facture", "TEXT");
        addColumnIfNotExists("ventes", "code_barre_facture", "TEXT");
        database.setVersion(VERSION_93);
    }

    /**
     * Index on am_conditions_groupes(id_am); IF NOT EXISTS lets every pass through migration103
     * run it again.
     */
    private void migration93GL() {
        String query = "CREATE INDEX IF NOT EXISTS amcg_am_conditions_groupes_id_am ON am_conditions_groupes(id_am)";
        database.execSQL(query);
        database.setVersion(VERSION_93);
    }

    /**
     * Creates the invoice header and line tables and seeds a 'fac' counter in code_barre_index at
     * '00000000'. The plain CREATEs mean this step cannot run twice, and it is reached only
     * through case VERSION_92. Amounts are stored in TEXT columns.
     */
    private void migration92() {
        String EXECQUERY_CREATE_FACTURE = "CREATE TABLE factures (id_facture INTEGER PRIMARY KEY,uuid_facture TEXT,code_barre_facture TEXT,ref_lmb_facture TEXT,ref_externe_facture TEXT,facture_statut TEXT,id_vendeur INTEGER,id_client INTEGER,nom_client TEXT,client_ref_interne TEXT,date_saisie TEXT,date_validation TEXT,montant_ht TEXT,montant_ttc TEXT,detail_taxes TEXT,montant_reglements TEXT,detail_reglements TEXT,codec_remise_globale TEXT,signature_base64 TEXT,norme TEXT,base_calcul TEXT)";
        database.execSQL(EXECQUERY_CREATE_FACTURE);
        String EXECQUERY_CREATE_FACTURE_CONTENU = "CREATE TABLE factures_contenu (id_facture_contenu INTEGER PRIMARY KEY,uuid_facture_contenu TEXT,id_facture TEXT,numero_ligne INTEGER,id_article INTEGER,lib TEXT,commentaire TEXT,qte INTEGER,details_qte TEXT,qte_nb_decimales TEXT,pu_ht TEXT,pu_ttc TEXT,details_pu TEXT,id_tarif INTEGER,price_nb_decimales TEXT,montant_ht TEXT,montant_ttc TEXT,detail_taxes TEXT,detail_remises TEXT,montant_ttc_hors_rem_globale TEXT,montant_ht_hors_rem_globale TEXT,parent_id_facture_contenu TEXT,composition TEXT,codec_personnalisation TEXT,detail_vendeur TEXT,norme TEXT,infos_supp TEXT)";
        database.execSQL(EXECQUERY_CREATE_FACTURE_CONTENU);
        String query = "INSERT INTO code_barre_index('ref_cab_type', 'last_index', 'date_last_maj') VALUES ('fac', '00000000', DATETIME('now'))";
        database.execSQL(query);
        database.setVersion(VERSION_92);
    }

    /**
     * Creates the pole table, which groups a printer, a payment terminal and a cash drawer by
     * their references. The plain CREATE throws if the table already exists.
     */
    private void migration91() {
        String QUERY = "CREATE TABLE 'peripheriques_poles'  (  id_peripherique_pole INTEGER PRIMARY KEY, lib TEXT,  identifiant TEXT ,  identifiant_type TEXT ,  imprimante_uuid_lm TEXT ,  terminal_paiement_uuid_lm TEXT ,  id_tiroir_caisse INTEGER  )";
        database.execSQL(QUERY);
        database.setVersion(VERSION_91);
    }

    /**
     * Removes every article with a negative id; articles with id 0 or above are kept.
     */
    private void migration90() {
        String query = "DELETE FROM articles WHERE id_article < 0";
        database.execSQL(query);
        database.setVersion(VERSION_90);
    }

    /**
     * Adds scope and attribut, then fills attribut from ref_am_condition_type in groups. For
     * example, 'PRODUIT_CATEGORIE' and 'ENSEMBLE_CATEGORIE' both become 'ART_CATEG'. Types not
     * listed in any UPDATE keep a NULL attribut.
     */
    private void migration89() {
        addColumnIfNotExists("am_conditions_types", "scope", "TEXT");
        addColumnIfNotExists("am_conditions_types", "attribut", "TEXT");

        database.execSQL("UPDATE am_conditions_types SET attribut = 'ART_CATEG' WHERE ref_am_condition_type IN ('PRODUIT_CATEGORIE', 'PRODUIT_NOT_CATEGORIE', 'ENSEMBLE_CATEGORIE')");
        database.execSQL("UPDATE am_conditions_types SET attribut = 'PROMOTION' WHERE ref_am_condition_type IN ('ARTICLE_PROMOTION', 'ARTICLE_NOT_PROMOTION')");
        database.execSQL("UPDATE am_conditions_types SET attribut = 'CARAC' WHERE ref_am_condition_type IN ('ARTICLE_CARAC', 'ARTICLE_NOT_CARAC')");
        database.execSQL("UPDATE am_conditions_types SET attribut = 'OPTION_PERSO' WHERE ref_am_condition_type IN ('ARTICLE_OPTION_PERSONNALISATION', 'ARTICLE_NOT_OPTION_PERSONNALISATION')");
        database.execSQL("UPDATE am_conditions_types SET attribut = 'REF_INTERNE_ARTICLE' WHERE ref_am_condition_type IN ('ARTICLE_REF_INTERNE')");
        database.execSQL("UPDATE am_conditions_types SET attribut = 'MARQUE' WHERE ref_am_condition_type IN ('PRODUIT_MARQUE', 'ENSEMBLE_MARQUE')");

        // am_vente_contenu holds attribute rows for each sale line and has no key. Each of its
        // four columns gets its own index below.
        String EXEQUERY_CREATE_TABLE_VENTE = "CREATE TABLE 'am_vente_contenu'  (  id_vente_contenu INTEGER,  attribut TEXT,  id INTEGER,  valeur TEXT  )";
        database.execSQL(EXEQUERY_CREATE_TABLE_VENTE);

        database.execSQL("CREATE INDEX am_vente_contenu_id_vente_contenu ON am_vente_contenu(id_vente_contenu)");
        database.execSQL("CREATE INDEX am_vente_contenu_attribut ON am_vente_contenu(attribut)");
        database.execSQL("CREATE INDEX am_vente_contenu_id ON am_vente_contenu(id)");
        database.execSQL("CREATE INDEX am_vente_contenu_valeur ON am_vente_contenu(valeur)");
        database.setVersion(VERSION_89);
    }

    /**
     * Log of opening and closing events, with the seller, an event type and free-form params. Its
     * id is autoincremented.
     */
    protected void migration88() {
        String query = "CREATE TABLE tpv_openclose_events " +
                "(id_tpv_event INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", date TEXT" +
                ", id_vendeur INTEGER" +
                ", ref_type_event TEXT" +
                ", params TEXT)";
        database.execSQL(query);
        database.setVersion(VERSION_88);
    }

    /**
     * A three-column table with an untyped json column. migration107 later drops and replaces it,
     * because this layout has no id_terminal_paiement.
     */
    private void migration87() {
        String EXEQUERY_CREATE_TABLE = "CREATE TABLE peripheriques_tpe (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json)";
        database.execSQL(EXEQUERY_CREATE_TABLE);
        database.setVersion(VERSION_87);
    }

    /**
     * Indexes articles_codebarres_supp by article; migration79 already indexed the same table by
     * barcode.
     */
    private void migration86() {
        final String ARTICLE_CODE_BARRE_SUPP_INDEX_ID_ARTICLE = "CREATE INDEX IF NOT EXISTS articles_code_barre_supp_id ON articles_codebarres_supp(id_article)";
        database.execSQL(ARTICLE_CODE_BARRE_SUPP_INDEX_ID_ARTICLE);
        database.setVersion(VERSION_86);
    }

    /**
     * Ajoute la référence interne sur les tiroir-caisses
     */
    private void migration85() {
        // These columns are added through the helper, so the step can meet tables that already
        // have some of them.
        addColumnIfNotExists("tiroir_caisses", "ref_interne", "TEXT");
        addColumnIfNotExists("tiroir_caisses", "uuid_lm", "TEXT", "''");
        addColumnIfNotExists("tiroir_caisses", "device_identification", "TEXT");
        addColumnIfNotExists("tiroir_caisses", "device_identification_type", "TEXT", "''");
        addColumnIfNotExists("peripheriques_imprimantes", "device_identification_type", "TEXT", "''");
        // Payments already stored get id_caisse_tiroir -1 through the default. Customer credits
        // get source_id -1 in the same way a few lines below.
        addColumnIfNotExists("reglements", "id_caisse_tiroir", "INTEGER", "-1");

        // Builds each drawer's internal reference from its id, so id_tiroir_caisse 3 gives 'TR-3'.
        // There is no WHERE clause, so every row is overwritten.
        String QUERY_UPDATE_TIROIRCAISSE = "UPDATE tiroir_caisses SET ref_interne = ('TR-' || id_tiroir_caisse)";
        database.execSQL(QUERY_UPDATE_TIROIRCAISSE);

        addColumnIfNotExists("clients_avoirs", "source_type", "TEXT");
        addColumnIfNotExists("clients_avoirs", "source_id", "INTEGER", "-1");

        database.setVersion(VERSION_85);
    }

    /**
     * Resets every USB printer to not connected and not paired. Printers with any other connection
     * type are left alone.
     */
    private void migration84() {
        String QUERY = "UPDATE peripheriques_imprimantes SET statut_connexion = 'NOT_CONNECTED', statut_appairage = 0 WHERE type_connexion = 'USB'";
        database.execSQL(QUERY);
        database.setVersion(VERSION_84);
    }

    /**
     * Plain DROP TABLE statements without IF EXISTS: both tables must be present, or the step
     * throws and migrate rolls back the pass.
     */
    private void migration83() {
        String QUERY_DROP_CONTROLE_CAISSE = "DROP TABLE " + "caisse_controles";
        database.execSQL(QUERY_DROP_CONTROLE_CAISSE);

        String QUERY_DROP_CONTROLE_DEVISE = "DROP TABLE " + "caisses_devises";
        database.execSQL(QUERY_DROP_CONTROLE_DEVISE);
        database.setVersion(VERSION_83);
    }

    /**
     * Creates a log of payment device operations with a name, the device uuid, params, a date, a
     * success flag and a result. vente_effets then gets a uuid with DEFAULT ''.
     */
    private void migration82() {
        String EXEQUERY_CREATE_TABLE = "CREATE TABLE payment_device_operations (id_operation INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uuid_device TEXT, params TEXT, date TEXT, success INTEGER, result TEXT)";

        database.execSQL(EXEQUERY_CREATE_TABLE);

        addColumnIfNotExists("vente_effets", "uuid_lm", "TEXT", "''");
        database.setVersion(VERSION_82);
    }

    private void migration81() {
        // Ajoute un champ "statut_connexion" sur les imprimantes.
        addColumnIfNotExists("peripheriques_imprimantes", "statut_connexion", "TEXT", "''");
        database.setVersion(VERSION_81);
    }

    private void migration80() {
        // Ajoute un champ statut_utilisation sur les imprimantes.
        addColumnIfNotExists("peripheriques_imprimantes", "statut_utilisation", "INTEGER", "0");
        database.setVersion(VERSION_80);
    }

    /**
     * Three lookup indexes for barcodes: two on the extra articles columns and one on the barcode
     * table. IF NOT EXISTS lets them already exist.
     */
    private void migration79() {
        String RN_INDEX = "CREATE INDEX IF NOT EXISTS articles_code_barre2 ON articles(code_barre2)";
        database.execSQL(RN_INDEX);

        String QUERY_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS articles_code_barre3 ON articles(code_barre3)";
        database.execSQL(QUERY_CREATE_INDEX);

        String ARTICLE_CODE_BARRE_SUPP_INDEX_CODE_BARRE = "CREATE INDEX IF NOT EXISTS articles_code_barre_supp ON articles_codebarres_supp(code_barre)";
        database.execSQL(ARTICLE_CODE_BARRE_SUPP_INDEX_CODE_BARRE);
        database.setVersion(VERSION_79);
    }

    /**
     * Loyalty accounts get the program number with no default, so accounts that already exist hold
     * NULL.
     */
    private void migration78() {
        addColumnIfNotExists(
                "fidelite_comptes", "numero_fidelite_programme", "TEXT");
        database.setVersion(VERSION_78);
    }

    /**
     * Characteristic/value conditions with real quantity bounds qte_min and qte_max. The table has
     * no id column.
     */
    private void migration77() {
        String am_conditions_types_article_option = "CREATE TABLE 'am_conditions_types_article_option'  (  id_am_condition INTEGER,  id_carac INTEGER,  value TEXT,  qte_min REAL ,  qte_max REAL   )";
        database.execSQL(am_conditions_types_article_option);
        database.setVersion(VERSION_77);
    }

    /**
     * Every country that already exists gets favori 0 through the default.
     */
    private void migration76() {
        addColumnIfNotExists("pays", "favori", "INTEGER", "0");
        database.setVersion(VERSION_76);
    }

    /**
     * The same text column is added to four document tables, with no default.
     */
    private void migration75() {
        addColumnIfNotExists(
                "ventes", "details_interventions_superviseur", "TEXT");
        addColumnIfNotExists("blcs", "details_interventions_superviseur", "TEXT");
        addColumnIfNotExists("commandes", "details_interventions_superviseur", "TEXT");
        addColumnIfNotExists("devis", "details_interventions_superviseur", "TEXT");
        database.setVersion(VERSION_75);
    }

    /**
     * On bases that came through migration68 the column is already part of the table, so the
     * helper returns without changing anything.
     */
    private void migration74() {
        addColumnIfNotExists("peripheriques_imprimantes", "statut_appairage", "INTEGER");
        database.setVersion(VERSION_74);
    }

    /**
     * A direct ALTER rather than the helper, so it throws if affichage already exists. Every
     * existing valuation row gets 0.
     */
    private void migration73() {
        database.execSQL(
                "ALTER TABLE articles_valorisations ADD COLUMN affichage INTEGER DEFAULT 0;");
        addColumnIfNotExists("caracs", "actif", "INTEGER");
        database.setVersion(VERSION_73);
    }

    /**
     * Effects get apply_for_all with no default, so effects that already exist hold NULL.
     */
    private void migration72() {
        addColumnIfNotExists(
                "articles_effets", "apply_for_all", "INTEGER");
        database.setVersion(VERSION_72);
    }

    /**
     * Two articles columns with no default go through the guarded helper, so existing articles
     * hold NULL in both.
     */
    private void migration71() {
        addColumnIfNotExists("articles", "gestion_sn_obligatoire", "INTEGER");
        addColumnIfNotExists("articles", "gestion_sn_format ", "INTEGER");
        database.setVersion(VERSION_71);
    }

    /**
     * Every link between an article and an effect that already exists gets ordre 9999 from the
     * default.
     */
    private void migration70() {
        database.execSQL(
                "ALTER TABLE articles_effets_associes ADD COLUMN ordre INTEGER DEFAULT 9999;");
        database.setVersion(VERSION_70);
    }

    /**
     * Articles get a general category id with no default; the guarded helper returns if the column
     * already exists.
     */
    private void migration69() {
        addColumnIfNotExists("articles", "id_art_categ_general", "INTEGER");
        database.setVersion(VERSION_69);
    }

    /**
     * Création de la table des imprimantes.
     * <br> Ajout de la colonne ve_allow_retours sur les articles, à 1 par défaut
     */
    protected void migration68() {
        // The column is added with no type and DEFAULT 1, so every existing article reads 1.
        database.execSQL(
                "ALTER TABLE articles ADD COLUMN ve_allow_retours DEFAULT 1;");
        // statut_appairage is part of this table from the start, so migration74 later finds it and
        // adds nothing.
        database.execSQL("CREATE TABLE peripheriques_imprimantes( " +
                "id_imprimante INTEGER PRIMARY KEY" +
                ",uuid_lm TEXT" +
                ",lib_imprimante TEXT" +
                ",marque_imprimante TEXT" +
                ",modele_imprimante TEXT" +
                ",type_connexion TEXT" +
                ",adresse TEXT" +
                ",tiroir_caisse_actif INTEGER" +
                ",afficheur_actif INTEGER" +
                ",cheque_lecture INTEGER" +
                ",cheque_impression INTEGER" +
                ",display_params TEXT" +
                ",printing_params TEXT" +
                ",sdk_params TEXT" +
                ",device_identification TEXT" +
                ",preparations_zones TEXT" +
                ",local INTEGER" +
                ",statut_appairage INTEGER" +
                ")");

        database.setVersion(VERSION_68);
    }

    /**
     * Modification de la table des modes de livraison => ajout d'une colonne actif.
     */
    protected void migration67() {
        // Delivery modes get actif with no default, so modes that already exist hold NULL until it
        // is set.
        addColumnIfNotExists("livraison_modes", "actif", "INTEGER");
        database.setVersion(VERSION_67);
    }

    /**
     * Moves permissions from one column per flag on vendeurs to a permissions table plus a link
     * table between sellers and permissions. vendeurs is then rebuilt and the default permissions
     * are seeded.
     */
    protected void migration66() {
        // table des permissions
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE permissions ( id_permission INTEGER PRIMARY KEY AUTOINCREMENT,  ref_permission TEXT, lib TEXT, description TEXT)";

        database.execSQL(EXECQUERY_CREATE_TABLE);

        EXECQUERY_CREATE_TABLE = "CREATE TABLE users_permissions ( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_vendeur INTEGER, id_permission INTEGER, value TEXT)";

        database.execSQL(EXECQUERY_CREATE_TABLE);

        // Regénération de la table des vendeurs.
        EXECQUERY_CREATE_TABLE = "CREATE TABLE vendeurs_backup( id_vendeur INTEGER PRIMARY KEY AUTOINCREMENT,  configurations TEXT, login TEXT, pseudo TEXT, photo TEXT, nom_complet TEXT, id_civilite INTEGER, nom TEXT, prenom TEXT, ref_contact_externe TEXT, champs_externes TEXT, ref_erp TEXT, password_date_expiration TEXT, login_rapide TEXT, ref_interne TEXT, actif INTEGER, rapid_pass TEXT, password TEXT);";

        // vendeurs is rebuilt from an explicit column list. Columns that are not listed, including
        // every perm_* flag added by earlier steps, are not carried into the new table.
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // Positional INSERT: the SELECT list must follow the column order of vendeurs_backup, and
        // it does, column for column.
        String QUERY_SAVE_DATAS = "INSERT INTO vendeurs_backup SELECT id_vendeur, configurations, login, pseudo, photo, nom_complet, id_civilite, nom, prenom, ref_contact_externe, champs_externes, ref_erp, password_date_expiration, login_rapide, ref_interne, actif, rapid_pass, password FROM vendeurs;";
        database.execSQL(QUERY_SAVE_DATAS);
        database.execSQL("DROP TABLE vendeurs");
        // The backup takes the original name only after the original has been dropped, since both
        // names cannot exist at the same time.
        database.execSQL("ALTER TABLE vendeurs_backup RENAME TO vendeurs");

        // A seller can hold each permission at most once. value carries the grant as text.
        String QUERY_CREATE_UNIK_INDEX = "CREATE UNIQUE INDEX unique_index_id_vendeur_id_permission ON users_permissions(id_vendeur, id_permission)";
        database.execSQL(QUERY_CREATE_UNIK_INDEX);
        // création des permissions de bases.
        addPermissions();
        database.setVersion(VERSION_66);
    }

    /**
     * Inserts 59 permissions with fixed ids 1 to 59, all with description 'desc'. Labels that
     * contain an apostrophe are wrapped in double quotes, which SQLite reads as string literals
     * here. Ids 42 to 44 have an empty label. The plain inserts fail if an id is already taken.
     */
    protected void addPermissions() {
        String QUERY_INSERT_PERMISSION = "INSERT INTO permissions VALUES (";
        database.execSQL(QUERY_INSERT_PERMISSION + "1, 'perm_admin_config', \"Autoriser l'accès à la configuration\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "2, 'perm_admin_clients', 'Autoriser la création/modification/archivage de contact', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "3, 'perm_admin_articles', \"Autoriser la création/modification d'articles\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "4, 'perm_modifier_ligne', \"Forcer la modification du libellé de l'article\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "5, 'perm_ajouter_commentaire_ligne', \"Forcer l'ajout d'un commentaire sur la ligne article\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "6, 'perm_modifier_prix_ligne', \"Forcer la modification du prix unitaire de l'article\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "7, 'perm_modifer_tva_ligne', \"Forcer la modification du taux de TVA de l'article\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "8, 'perm_remiser_ligne', 'Autoriser la saisie de remises', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "9, 'perm_enregistrer_retour', \"Autoriser le retour d'articles depuis un ticket de caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "10, 'perm_enregistrer_retour_libre', \"Autoriser le retour d'articles libre'\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "11, 'perm_enregistrer_retour_degrade', 'Autoriser le retour en mode dégradé (avec ou sans ticket de caisse)', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "12, 'perm_enregistrer_retour_hors_delai', \"Autoriser l'acceptation d'un retour hors délai\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "13, 'perm_retour_montant_max', 'Montant maximum autorisé pour un retour', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "14, 'perm_retour_difference_montant_max', 'Montant maximum autorisé pour un remboursement', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "15, 'perm_remboursement_reglement', 'Autoriser le remboursement', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "16, 'perm_depasser_montant_max_remboursement', 'Dépasser le montant maximum autorisé pour un remboursement', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "17, 'use_mode_non_autorise_remboursement', 'Utiliser un mode de règlement non autorisé pour un remboursement', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "18, 'perm_mise_en_attente_vente', \"Autoriser la mise en attente d'une vente\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "19, 'perm_reduire_qte_ligne_vente', \"Autoriser la diminution d'une quantité d'article\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "20, 'perm_supprimer_ligne_vente', \"Autoriser la suppression d'une ligne\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "21, 'perm_supprimer_ticket', \"Autoriser l'abandon d'une vente\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "22, 'perm_edit_vendeur_ligne_vente', \"Autoriser l'assignation d'une ligne de vente à un vendeur\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "23, 'perm_nostock_forcer_vente', \"Autoriser la vente d'article en rupture de stock\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "24, 'perm_edit_current_bdp', \"Autoriser la modification d'un bon de préparation envoyé\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "25, 'perm_annulation_reglement', \"Autoriser l'annulation d'un règlement\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "26, 'perm_impression_duplicata', \"Autoriser l'impression d'un duplicata\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "27, 'perm_vente_montant_max', 'Montant maximum autorisé pour une vente', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "28, 'perm_depasser_montant_max_reglement', 'Dépasser le montant maximum autorisé pour un mode de paiement', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "29, 'use_mode_non_autorise_rendu_monnaie', 'Utiliser un mode de règlement non autorisé pour un rendu monnaie', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "30, 'perm_caisse_gestion', \"Autoriser l'ouverture et la fermeture de la caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "31, 'perm_ouvrir_tiroir_caisse', \"Autoriser l'ouverture du tiroir caisse en dehors des usages systèmes\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "32, 'perm_visualiser_montants_caisse', 'Autoriser la visualisation des montants détenus en caisse', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "33, 'perm_consulte_historique_operation_caisse', \"Autoriser la consultation de l'historique des opérations de caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "34, 'perm_correction_operation_caisse', \"Autoriser la correction d'une opération de caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "35, 'perm_caisse_apport_externe', \"Autoriser l'apport de fonds externes\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "36, 'perm_caisse_apport_transfert_caisse', \"Autoriser l'apport de fonds depuis une autre caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "37, 'perm_caisse_apport_retrait_bancaire', \"Autoriser l'apport de fonds depuis la banque\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "38, 'perm_caisse_prelevement_transfert_caisse', 'Autoriser le prélèvement de fonds vers une autre caisse', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "39, 'perm_caisse_prelevement_remise_bancaire', 'Autoriser le prélèvement de fonds vers la banque', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "40, 'perm_caisse_prelevement_achat', 'Autoriser le prélèvement de fonds pour un achat', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "41, 'perm_caisse_prelevement_externe', 'Autoriser le prélèvement de fonds externes', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "42, 'perm_entregistrer_commande_client', '', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "43, 'perm_entregistrer_devis_client', '', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "44, 'perm_caisse_controle_libre', '', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "45, 'perm_statistiques_ca', \"Autoriser la visualisation des statistiques du chiffre d'affaires\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "46, 'perm_statistiques_marges', 'Autoriser la visualisation des statistiques sur les marges', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "47, 'perm_acces_catalogue', \"Autoriser l'accès au catalogue\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "48, 'perm_acces_annuaire_clients', \"Autoriser l'accès à l'annuaire clients\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "49, 'perm_acces_operation_caisse', \"Autoriser l'accès aux opérations de caisse\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "50, 'perm_historique_ventes', \"Autoriser l'accès à l'historique des ventes\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "51, 'perm_acces_creances_clients', \"Autoriser l'accès aux créances clients\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "52, 'perm_acces_etat_stocks', \"Autoriser l'accès à l'état des stocks\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "53, 'perm_acces_inventaire', \"Autoriser l'accès à l'inventaire\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "54, 'perm_statistiques_ventes', \"Autoriser l'accès aux statistiques\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "55, 'perm_acces_sauvegardes', \"Autoriser l'accès aux sauvegardes\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "56, 'perm_degrade_use_avoir_client', 'Utilisation des avoirs clients en mode dégradé', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "57, 'perm_modification_password', 'Autoriser la modification du mot de passe', 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "58, 'perm_modification_avatar', \"Autoriser la modification de l'avatar\", 'desc')");
        database.execSQL(QUERY_INSERT_PERMISSION + "59, 'perm_intervenir_superviseur', 'Intervenir en tant que superviseur', 'desc')");
    }

    /**
     * force_saisie goes through the helper. imprime is added with a direct ALTER that has no type
     * and DEFAULT 0, and it throws if the column already exists.
     */
    protected void migration65() {
        addColumnIfNotExists("caracs", "force_saisie", "INTEGER");
        String QUERY_CARAC_PRINTABLE = "ALTER TABLE caracs ADD COLUMN imprime DEFAULT 0;";
        database.execSQL(QUERY_CARAC_PRINTABLE);
        // Contrainte d'unicité sur les tables AM.
        addUniqueCoupleConstraint("am_ventes", "id_vente", "id_am_effet");
        // Each call yields a distinct index name, for example
        // unik_couple_index_id_devisid_am_effet. This matters because every index name in a SQLite
        // database must be unique.
        addUniqueCoupleConstraint("am_devis", "id_devis", "id_am_effet");
        addUniqueCoupleConstraint("am_commandes", "id_commande", "id_am_effet");
        addUniqueCoupleConstraint("am_blcs", "id_blc", "id_am_effet");

        database.setVersion(VERSION_65);
    }

    /**
     * A direct ALTER: existing characteristics get personnalisation_globale 0, and the statement
     * throws if the column exists.
     */
    protected void migration64() {
        database.execSQL("ALTER TABLE caracs ADD COLUMN personnalisation_globale INTEGER DEFAULT 0;");
        database.setVersion(VERSION_64);
    }

    /**
     * Duplicates are now defined by (id_tarif, id_article, qte), so prices for the same article
     * and tarif at quantities 1 and 10 both survive.
     */
    protected void migration63() {
        String QUERY_DELETE_DOUBLONS = "DELETE FROM articles_tarifs WHERE rowid NOT IN (SELECT min(rowid) FROM articles_tarifs GROUP BY id_tarif, id_article, qte )";
        database.execSQL(QUERY_DELETE_DOUBLONS);
        String QUERY_REBUILD_INDEX_UNIK = "CREATE UNIQUE INDEX unik_couple_article_tarif_qte_index ON articles_tarifs(id_tarif, id_article, qte)";
        database.execSQL(QUERY_REBUILD_INDEX_UNIK);

        // The older unique index on (id_tarif, id_article) from migration13 is dropped after the
        // new one is in place. Left in place, it would still reject a second quantity for the same
        // article and tarif.
        String QUERY_DROP_OLD_INDEX = "DROP INDEX " + "unik_couple_article_tarif_index";
        database.execSQL(QUERY_DROP_OLD_INDEX);

        database.setVersion(VERSION_63);
    }

    /**
     * Rebuilds articles_effets_associes with three columns, then adds non_concurrence and actif
     * columns to the AM tables.
     */
    protected void migration62() {
        // Recréation de la table de liaison article / effet
        database.execSQL("ALTER TABLE articles_effets_associes RENAME TO articles_effets_associes_old");

        // Only three columns are kept. The contexte and declenchement columns of the layout from
        // articlesEffets are not copied.
        database.execSQL("CREATE TABLE articles_effets_associes (id_article_effet_associe INTEGER PRIMARY KEY AUTOINCREMENT,id_article INTEGER,id_article_effet INTEGER);");

        // ids are copied across, so each link keeps the same identity after the rebuild.
        database.execSQL("INSERT INTO articles_effets_associes (id_article_effet_associe,id_article,id_article_effet) SELECT id_article_effet_associe,id_article,id_article_effet FROM articles_effets_associes_old;");

        database.execSQL("DROP TABLE articles_effets_associes_old");
        addColumnIfNotExists("animations_marketing", "non_concurrence", "TEXT");
        addColumnIfNotExists("am_ventes", "actif", "INTEGER");
        addColumnIfNotExists("am_commandes", "actif", "INTEGER");
        addColumnIfNotExists("am_devis", "actif", "INTEGER");
        addColumnIfNotExists("am_blcs", "actif", "INTEGER");
        database.setVersion(VERSION_62);
    }

    /**
     * Both document tables get am_codes, then two condition tables are created: one for promo
     * codes with a use counter and limit, one for coupons.
     */
    protected void migration61() {
        addColumnIfNotExists("ventes", "am_codes", "TEXT");
        addColumnIfNotExists("commandes", "am_codes", "TEXT");
        // table des conditions codes promo.
        String EXEQUERY_CREATE_TABLE = "CREATE TABLE am_conditions_types_codes ( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, code_promo TEXT, nb_utilisations INTEGER, limite INTEGER)";
        database.execSQL(EXEQUERY_CREATE_TABLE);
        // table des conditions coupons.
        EXEQUERY_CREATE_TABLE = "CREATE TABLE am_conditions_types_coupons ( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, code TEXT )";

        database.execSQL(EXEQUERY_CREATE_TABLE);
        database.setVersion(VERSION_61);
    }

    /**
     * IF NOT EXISTS on the extra barcode table lets a base that already has it pass this step.
     */
    protected void migration60() {
        addColumnIfNotExists("articles", "code_barre3", "TEXT");
        String ARTICLE_CODE_BARRE_SUPP = "CREATE TABLE IF NOT EXISTS articles_codebarres_supp (id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, code_barre TEXT)";
        database.execSQL(ARTICLE_CODE_BARRE_SUPP);
        database.setVersion(VERSION_60);
    }

    /**
     * An AM list and its contents; id_am is stored as TEXT in the contents table.
     */
    protected void migration59() {
        String EXEQUERY_CREATE_AM_LISTES = "CREATE TABLE am_listes ( id_am_liste INTEGER PRIMARY KEY AUTOINCREMENT,  lib_am_liste TEXT, date_creation INTEGER, id_user_creation TEXT, actif INTEGER, archive INTEGER)";

        database.execSQL(EXEQUERY_CREATE_AM_LISTES);

        String EXEQUERY_CREATE_AM_LISTES_CONTENT = "CREATE TABLE am_listes_contenu ( id_am_liste_contenu INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_liste INTEGER, id_am TEXT)";

        database.execSQL(EXEQUERY_CREATE_AM_LISTES_CONTENT);
        database.setVersion(VERSION_59);
    }

    /**
     * Counters and quantity ranges keyed by internal reference instead of row ids. Only the
     * counter table gets a unique pair index.
     */
    protected void migration58() {
        // table comptage de client individuel via refInterne.
        String EXEQUERY_CREATE_TABLE = "CREATE TABLE am_conditions_types_clients_compteur_individuel_ref_interne ( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, ref_interne_client TEXT, compteur INTEGER, limite INTEGER)";
        database.execSQL(EXEQUERY_CREATE_TABLE);

        // index unique sur le couple id_am_condition, ref_interne_client.
        String QUERY_CREATE_INDEX_UNIK = "CREATE UNIQUE INDEX unik_couple_index_id_am_condition_client ON am_conditions_types_clients_compteur_individuel_ref_interne(id_am_condition, ref_interne_client)";
        database.execSQL(QUERY_CREATE_INDEX_UNIK);
        // table comptage d'articles nominatif via RefInterne article
        EXEQUERY_CREATE_TABLE = "CREATE TABLE am_conditions_types_articles_ref_interne ( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, ref_interne_article TEXT, qte_min INTEGER, qte_max INTEGER)";

        database.execSQL(EXEQUERY_CREATE_TABLE);
        database.setVersion(VERSION_58);
    }

    /**
     * Adds the same two columns to four document tables, with no default, so documents that
     * already exist hold NULL.
     */
    protected void migration57() {
        addColumnIfNotExists("ventes", "is_degrade", "INTEGER");
        addColumnIfNotExists("ventes", "details_actions_lmb", "TEXT");
        addColumnIfNotExists("blcs", "is_degrade", "INTEGER");
        addColumnIfNotExists("blcs", "details_actions_lmb", "TEXT");
        addColumnIfNotExists("commandes", "is_degrade", "INTEGER");
        addColumnIfNotExists("commandes", "details_actions_lmb", "TEXT");
        addColumnIfNotExists("devis", "is_degrade", "INTEGER");
        addColumnIfNotExists("devis", "details_actions_lmb", "TEXT");

        database.setVersion(VERSION_57);
    }

    /**
     * Removes duplicate links between articles and parts before enforcing uniqueness, then indexes
     * the ESB reception queue by status.
     */
    protected void migration56() {
        // Suppression des doublons de liaisons articles / Pièce avant ajout contrainte d'unicité
        String QUERY_DELETE_DOUBLONS = "DELETE FROM articles_pieces WHERE rowid NOT IN (SELECT min(rowid) FROM articles_pieces GROUP BY id_article, id_piece)";
        database.execSQL(QUERY_DELETE_DOUBLONS);

        String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX unik_couple_index_id_article_piece ON articles_pieces(id_article, id_piece)";
        database.execSQL(QUERY_CREATE_INDEX);
        // Création des indexes propres à la ESB.
        QUERY_CREATE_INDEX = "CREATE INDEX esb_reception_statut ON esb_reception_queue(statut)";
        database.execSQL(QUERY_CREATE_INDEX);
        database.setVersion(VERSION_56);
    }

    /**
     * One more per-column permission flag; migration66 later rebuilds vendeurs without it.
     */
    protected void migration55() {
        addColumnIfNotExists("vendeurs", "perm_degrade_use_avoir_client", "INTEGER");
        database.setVersion(VERSION_55);
    }

    protected void migration54() {
        addColumnIfNotExists("vendeurs", "perm_visualiser_montants_caisse", "INTEGER");
        database.setVersion(VERSION_54);
    }

    /**
     * The DELETE keeps the lowest rowid for each client and program, so two accounts for client 7
     * in program 2 at rowids 5 and 9 leave rowid 5.
     */
    protected void migration53() {
        // Suppression des doublons de clients/programme de fidélité avant ajout contrainte d'unicité
        String QUERY_DELETE_DOUBLONS = "DELETE FROM fidelite_comptes WHERE rowid NOT IN (SELECT min(rowid) FROM fidelite_comptes GROUP BY id_client, id_fid_programme )";
        database.execSQL(QUERY_DELETE_DOUBLONS);
        // Contrainte d'unicité.
        String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX unik_couple_index_id_client_compte ON fidelite_comptes(id_client, id_fid_programme)";
        database.execSQL(QUERY_CREATE_INDEX);

        database.setVersion(VERSION_53);
    }

    /**
     * Direct ALTERs: unlike addColumnIfNotExists, these throw if the column already exists, and
     * that aborts the pass.
     */
    protected void migration52() {
        database.execSQL("ALTER TABLE pieces ADD COLUMN uuid_lm TEXT");
        database.execSQL("ALTER TABLE pieces ADD COLUMN statut TEXT");
        database.setVersion(VERSION_52);
    }

    /**
     * Drops both EDI queues. The unique index migration29 put on id_message is removed together
     * with its table.
     */
    protected void migration51() {
        String QUERY_DROP_EDI_ENVOIE_QUEUE = "DROP TABLE " + "edi_messages_envoie_queue";
        database.execSQL(QUERY_DROP_EDI_ENVOIE_QUEUE);

        String QUERY_DROP_EDI_RECU_QUEUE = "DROP TABLE " + "edi_messages_recu_queue";
        database.execSQL(QUERY_DROP_EDI_RECU_QUEUE);
        database.setVersion(VERSION_51);
    }

    /**
     * Ajout des usages de mode de règlements non autorisé
     * pour le remboursement.
     * Ajoute également l'usages du mode de règlements non autorisé
     * pour le rendu de monnaie
     */
    protected void migration50() {
        // Direct ALTERs with no default, so existing sellers hold NULL in both columns.
        database.execSQL("ALTER TABLE vendeurs ADD COLUMN use_mode_non_autorise_remboursement INTEGER");
        database.execSQL("ALTER TABLE vendeurs ADD COLUMN use_mode_non_autorise_rendu_monnaie INTEGER");
        database.setVersion(VERSION_50);
    }

    /**
     * A direct ALTER that adds a text uuid to article photos; it throws if the column already
     * exists.
     */
    protected void migration49() {
        database.execSQL("ALTER TABLE articles_photos ADD COLUMN uuid_lm TEXT");
        database.setVersion(VERSION_49);
    }


    /**
     * The unique index on articles_favoris(id_article) has no cleanup step before it, so existing
     * duplicate favourites make it throw.
     */
    protected void migration48() {
        String QUERY = "CREATE UNIQUE INDEX unik_index_id_article_favoris ON articles_favoris(id_article)";
        database.execSQL(QUERY);
        database.execSQL("ALTER TABLE tiroir_caisses_controles ADD COLUMN uuid_lm TEXT");
        database.execSQL("ALTER TABLE inventaires ADD COLUMN uuid_lm TEXT");

        // Both queues start with INTEGER PRIMARY KEY ids without AUTOINCREMENT. migration94GL
        // later rebuilds them with AUTOINCREMENT.
        String QUERY_CREATE_RECEPTION_QUEUE = "CREATE TABLE 'esb_reception_queue' ('id' INTEGER PRIMARY KEY,'ref_msg_type' TEXT,'id_objet_lmb' TEXT,'message' TEXT,'date_creation' TEXT,'date_traitement' TEXT,'statut' INTEGER)";

        database.execSQL(QUERY_CREATE_RECEPTION_QUEUE);

        String QUERY_CREATE_EMISSION_QUEUE = "CREATE TABLE 'esb_emission_queue' ('id' INTEGER PRIMARY KEY,'ref_msg_type' TEXT,'id_objet_rc' INTEGER,'message' TEXT,'date_creation' TEXT,'date_envoi' TEXT)";

        database.execSQL(QUERY_CREATE_EMISSION_QUEUE);

        database.setVersion(VERSION_48);
    }

    /**
     * json_modele is declared REAL even though it is named as a JSON field. SQLite stores text
     * that is not numeric as TEXT even in a REAL column.
     */
    private void migration47() {
        String QUERY_CREATE_TABLE_IMPR = "CREATE TABLE 'impression_tickets_modeles' ('id_impression_ticket_modele' INTEGER PRIMARY KEY, 'ref_impression_ticket_modele' TEXT, 'lib' TEXT, 'ref_impression_ticket_modele_type' INTEGER, 'json_modele' REAL, 'actif' INTEGER, 'favori' INTEGER, 'systeme' INTEGER)";
        database.execSQL(QUERY_CREATE_TABLE_IMPR);
        database.setVersion(VERSION_47);
    }

    /**
     * Payment modes and payment types each get an infos_supp text column with no default.
     */
    private void migration46() {
        addColumnIfNotExists("reglements_modes", "infos_supp", "TEXT");
        addColumnIfNotExists("reglements_types", "infos_supp", "TEXT");
        database.setVersion(VERSION_46);
    }

    /**
     * No cleanup step runs before this index, so existing duplicate (id_commande, id_carac) pairs
     * make its creation fail.
     */
    private void migration45() {
        // Ajoute la contrainte d'unicité des caractéristiques commandes.
        String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX couple_unik_index_commandes_carac ON commandes_caracs(id_commande, id_carac)";
        database.execSQL(QUERY_CREATE_INDEX);

        database.setVersion(VERSION_45);
    }

    /**
     * The table is dropped before it is recreated, so every existing client credit row is
     * discarded. date_burn is declared without a type.
     */
    private void migration44() {
        // recréation de la table des avoirs clients avec la nouvelle structure.
        database.execSQL("DROP TABLE clients_avoirs");

        String builder = "CREATE TABLE 'clients_avoirs' ('id_client_avoir' INTEGER PRIMARY KEY, 'uuid_lm' TEXT, 'date_creation' TEXT, 'id_client' INTEGER, 'montant' REAL, 'code_avoir' TEXT, 'date_expiration' TEXT, 'date_burn', 'creation_uuid_reglement' TEXT, 'usage_uuid_reglement' TEXT)";
        database.execSQL(builder);

        database.setVersion(VERSION_44);
    }

    /**
     * Articles get ve_edit_qte with no default, so articles that already exist hold NULL.
     */
    protected void migration43() {
        addColumnIfNotExists("articles", "ve_edit_qte", "INTEGER");
        database.setVersion(VERSION_43);
    }

    protected void migration42() {
        // Ajout d'un champ infos sup dans la table des controles de caisses.
        addColumnIfNotExists("tiroir_caisses_controles", "infos_supp", "TEXT");
        database.setVersion(VERSION_42);
    }

    /**
     * Version 41
     * <b>Création des tables des config de listes articles et catégorie.</b>
     */
    protected void migration41() {
        // config des listes articles.
        String builder = "CREATE TABLE 'articles_compositions_listes_articles' ('id' INTEGER PRIMARY KEY,'id_article_composition_regle' INTEGER,'id_article_composition_bloc' INTEGER,'id_article' INTEGER)";
        // plus_value is added right after creation through the helper rather than in the CREATE
        // text. The result is the same table with five columns.
        database.execSQL(builder);
        // the supplement asked for the article in the menu (ArticleComposition)
        addColumnIfNotExists("articles_compositions_listes_articles", "plus_value", "TEXT");

        // config de la liste de catégories.
        builder = "CREATE TABLE 'articles_compositions_listes_art_categs' ('id' INTEGER PRIMARY KEY,'id_article_composition_regle' INTEGER,'id_article_composition_bloc' INTEGER,'id_art_categ' INTEGER)";
        database.execSQL(builder);

        database.setVersion(VERSION_41);
    }

    /**
     * Object locks keyed by object type and uuid, with the uuid of the system that holds the lock
     * and an integer timestamp.
     */
    protected void migration40() {
        String builder = "CREATE TABLE 'locked_object'('id' INTEGER PRIMARY KEY AUTOINCREMENT,'objet_type' TEXT, 'uuid_objet' TEXT, 'uuid_system' TEXT, 'timestamp' INTEGER)";
        database.execSQL(builder);

        database.setVersion(VERSION_40);
    }

    /**
     * Each table is created only if it is absent, using DatabaseMaster.tableExists. The step
     * writes no version itself; the stored value stays at 38 until migration40 writes 40 later in
     * the same pass.
     */
    private void migration39() {

        if (!DatabaseMaster.tableExists(database, "tiroir_caisses_apports")) {
            String builder = "CREATE TABLE 'tiroir_caisses_apports' ('id_tiroir_caisse_apport' INTEGER PRIMARY KEY, 'uuid_tiroir_caisse_apport' TEXT, 'apport_type' TEXT, 'apport_infos' TEXT, 'id_user' INTEGER, 'date' TEXT, 'commentaire' TEXT)";
            database.execSQL(builder);
        }
        // contenu liaison
        if (!DatabaseMaster.tableExists(database, "tiroir_caisses_apports_contenu")) {
            String builder = "CREATE TABLE 'tiroir_caisses_apports_contenu' ('id_tiroir_caisse_apport_contenu' INTEGER PRIMARY KEY, 'id_tiroir_caisse_apport' INTEGER, 'id_reglement_type' INTEGER, 'montant' REAL, 'id_devise' INTEGER, 'infos_supp' TEXT)";
            database.execSQL(builder);
        }
        if (!DatabaseMaster.tableExists(database, "tiroir_caisses_prelevements")) {
            String builder = "CREATE TABLE 'tiroir_caisses_prelevements' ('id_tiroir_caisse_prelevement' INTEGER PRIMARY KEY, 'uuid_tiroir_caisse_prelevement' TEXT, 'prelevement_type' TEXT, 'prelevement_infos' TEXT, 'id_user' INTEGER, 'date' TEXT, 'commentaire' TEXT)";
            database.execSQL(builder);
        }
        if (!DatabaseMaster.tableExists(database, "tiroir_caisses_prelevements_contenu")) {
            String builder = "CREATE TABLE 'tiroir_caisses_prelevements_contenu' ('id_tiroir_caisse_prelevement_contenu' INTEGER PRIMARY KEY, 'id_tiroir_caisse_prelevement' INTEGER, 'id_reglement_type' INTEGER, 'montant' REAL, 'id_devise' INTEGER, 'infos_supp' TEXT)";
            database.execSQL(builder);
        }
        // Seven flags, one column each, with no default. migration66 later rebuilds vendeurs
        // without them.
        addColumnIfNotExists("vendeurs", "perm_caisse_apport_externe", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_apport_transfert_caisse", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_apport_retrait_bancaire", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_prelevement_transfert_caisse", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_prelevement_remise_bancaire", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_prelevement_achat", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_caisse_prelevement_externe", "INTEGER");
    }

    /**
     * Adds a uuid to bons_preparations, then creates and seeds the licence features table before
     * writing 38.
     */
    private void migration38() {
        addColumnIfNotExists("bons_preparations", "uuid", "TEXT");

        addLicencesFonctionnalites();

        database.setVersion(VERSION_38);
    }

    /**
     * ref_licence_fonctionnalite is UNIQUE, so inserting a reference twice fails. The rows use
     * fixed ids 1 and 3 to 80, 79 in all, and apostrophes inside strings are escaped by doubling
     * them.
     */
    private void addLicencesFonctionnalites() {
        database.execSQL("CREATE TABLE 'licences_fonctionnalites' ('id_licence_fonctionnalite' INTEGER PRIMARY KEY AUTOINCREMENT, 'ref_licence_fonctionnalite' TEXT UNIQUE, 'valeur' INTEGER, 'description' TEXT, 'date_last_maj' TEXT)");

        String QUERY_INSERT_FONCTINNALITE = "INSERT INTO licences_fonctionnalites VALUES (";
        // Most rows start at valeur 0. Three start at 1 (ids 13, 35 and 44), and the limit.* rows
        // carry counts: 100 for ids 77 to 79 and 2500 for id 80.
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "1, 'vente.mise_en_attente', 0, 'Mise en attente du panier', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "3, 'vente.produit_offert', 0, 'Fonction \"Produit offert\"', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "4, 'vente.code_remise', 0, 'Gestion des codes remises', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "5, 'vente.motifs_abandon', 0, 'Gestion des motifs d''abandon de vente', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "6, 'vente.transfert_panier', 0, 'Transfert de panier vers une autre caisse', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "7, 'ticket.demat_mail', 0, 'Envoi d''un ticket de caisse dématérialisé par email', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "8, 'ticket.sans_prix', 0, 'Impression d''un ticket de caisse sans prix', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "9, 'ticket.personnalisation', 0, 'Personnalisation du ticket de caisse', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "10, 'retour.depuis_ticket', 0, 'Gestion des retours de produit à partir d''un ticket', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "11, 'retour.controle', 0, 'Contrôle de sécurité lors d''un retour', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "12, 'retour.motifs', 0, 'Gestion des motifs de retour produit', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "13, 'encaissement.licence', 1, 'encaissement.licence', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "14, 'encaissement.multi_devise', 0, 'Encaissement Multi-devises', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "15, 'paiement.securite_minmax', 0, 'Montants Min et Max par mode de paiement', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "16, 'paiement.remboursement_initial', 0, 'Modes de remboursement selon mode de paiement initial', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "17, 'marketing.fidelite', 0, 'Gestion d''un programme de fidélité standard', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "18, 'marketing.fidelite_personnalise', 0, 'Gestion d''un programme de fidélité personnalisé', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "19, 'marketing.am', 0, 'Application des animations marketing', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "20, 'marketing.am_avancee', 0, 'Application des animations marketing avancées', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "21, 'catalogue.article_inconnu', 0, 'Gestion des articles inconnus', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "22, 'catalogue.caracs', 0, 'Gestion des caractéristiques', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "23, 'catalogue.declinaisons', 0, 'Gestion des déclinaisons', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "24, 'catalogue.personnalisation', 0, 'Gestion des options de personnalisation', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "25, 'catalogue.compo_simples', 0, 'Gestion des compositions simples', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "26, 'catalogue.compo_avancees', 0, 'Gestion des compositions avancées', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "27, 'catalogue.effets_liaisons', 0, 'Gestion des articles liés et effets', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "28, 'catalogue.tracabilite', 0, 'Gestion de la traçabilité (Numéro de série ou lot)', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "29, 'catalogue.epc_rfid', 0, 'Gestion des EPC / Lecture RFid', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "30, 'catalogue.pj', 0, 'Gestion des fichiers attachés', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "31, 'catalogue.avis_clients', 0, 'Consultation des avis clients', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "32, 'tarif.prix_avances_poids', 0, 'Gestion des poids-prix', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "33, 'tarif.multi_tarifs', 0, 'Gestion multi-tarifs', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "34, 'tarifs.promotions', 0, 'Gestion des prix promotionnels', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "35, 'tarifs.achat', 1, 'Gestion du prix d''achat', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "36, 'stock.gestion_stock', 0, 'Gestion du stock', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "37, 'stock.date_reappro', 0, 'Consultation de la date de prochain arrivage', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "38, 'stock.ajustement_stock', 0, 'Ajustement de stock', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "39, 'stock.gestion_inventaires', 0, 'Gestion des inventaires', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "40, 'clients.categories', 0, 'Gestion des catégories de clients', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "41, 'clients.optin', 0, 'Gestion de l''optin', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "42, 'clients.caracs', 0, 'Gestion des caractéristiques clients', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "43, 'clients.aide_saisie', 0, 'Aide à la saisie des adresses', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "44, 'vendeur.nombre_max', 1, 'Nombre de vendeurs', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "45, 'vendeur.auth_badge', 0, 'Authentification par badge Rfid', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "46, 'vendeur.deconnexion_auto', 0, 'Déconnexion automatique', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "47, 'vendeur.assignation', 0, 'Affectation d''une vente à un vendeur', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "48, 'vendeur.assignation_lignes', 0, 'Affectation d''une ligne de vente à un vendeur', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "49, 'vendeur.permissions_simples', 0, 'Gestion des permissions simples', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "50, 'vendeur.permissions_avancees', 0, 'Gestion des permissions avancées', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "51, 'vendeur.historique_actions', 0, 'Historique des actions sensibles des vendeurs', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "52, 'stats.details', 0, 'Marge, CA détaillé', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "53, 'stats.comparaison', 0, 'Comparaison période précédente', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "54, 'stats.objectifs', 0, 'Objectifs : CA, Marge', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "55, 'stats.mobile_rapport', 0, 'Rapport sur smartphone', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "56, 'stats.requeteur_vente', 0, 'Requêteur des ventes sur BO', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "57, 'stats.export_compta', 0, 'Export en comptabilité', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "58, 'caisse.ouverture_fermeture', 0, 'Ouverture / Cloture de caisse', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "59, 'caisse.gestion_avancee_controle', 0, 'Contrôle de caisse', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "60, 'encaissement.tpe', 0, 'Liaison à un terminal de paiement', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "61, 'materiel.imprimante_cheque', 0, 'Imprimante à chèque', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "62, 'materiel.afficheur_client', 0, 'Afficheur client', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "63, 'materiel.afficheur_message', 0, 'Personnalisation du message sur l''afficheur client', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "64, 'materiel.balance', 0, 'Balance', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "65, 'materiel.scanner_rfid_panier', 0, 'RFid : Utilisation d''un scanner RFid de panier', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "66, 'materiel.portique_rfid', 0, 'RFid : Ouverture des portiques de sécurité', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "67, 'materiel.supervision_centrale', 0, 'Supervision centralisée du matériel', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "68, 'devis.gestion_devis_enregistrement', 0, 'Enregistrement d''un devis client', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "69, 'cdc.gestion_cdc_enregistrement', 0, 'Enregistrement d''une commande client', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "70, 'cdc.click_n_collect_livraison', 0, 'Livraison d''une commande en Click & Collect', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "71, 'si.ext_catalogue', 0, 'Base de données catalogue externe', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "72, 'si.ext_clients', 0, 'Base de données client externe', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "73, 'si.ext_controle_retour', 0, 'Contrôle du retour de produit externe', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "74, 'si.ext_fidelite', 0, 'Programme de fidélité externe', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "75, 'si.ext_users', 0, 'Base de données des utilisateurs externe', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "76, 'si.ext_sso', 0, 'Authentification par SSO', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "77, 'limit.nb_articles', 100, 'Limitation du nombre d''articles en catalogue', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "78, 'limit.nb_clients', 100, 'Limitation du nombre de clients', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "79, 'limit.nb_ventes_mois', 100, 'Limitation du nombre de ventes / mois', '')");
        database.execSQL(QUERY_INSERT_FONCTINNALITE + "80, 'limit.nb_ventes_total', 2500, 'Limitation du nombre de ventes', '')");
    }

    /**
     * Version 37
     */
    private void migration37() {
        // The drop targets articles_valorisation, with no final s, while the table created below
        // is articles_valorisations. IF EXISTS makes the drop do nothing when the singular table
        // is absent.
        String TABLE_CSE_MESSAGES_QUEUE = "CREATE TABLE 'cse_messages_envoie_queue' (id INTEGER PRIMARY KEY AUTOINCREMENT,class_path TEXT,body TEXT,etat INTEGER,date_create TEXT,date_envoi TEXT)";
        database.execSQL(TABLE_CSE_MESSAGES_QUEUE);

        String DROP_ARTICLE_VALO = "DROP TABLE IF EXISTS articles_valorisation";
        database.execSQL(DROP_ARTICLE_VALO);

        String TABLE_ARTICLE_VALO = "CREATE TABLE IF NOT EXISTS articles_valorisations(id_valorisation INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", ref_valorisation TEXT" +
                ", groupe TEXT" +
                ", lib TEXT" +
                ", libs TEXT" +
                ",  abrev TEXT" +
                ", defaut_qte_nb_decimales INTEGER" +
                ", ordre INT" +
                ", actif INTEGER" +
                ", systeme INTEGER)";
        database.execSQL(TABLE_ARTICLE_VALO);

        // Initialise les valeurs si la table est vide.
        if (DatabaseUtils.queryNumEntries(database, "articles_valorisations") <= 0) {
            // Positional rows in the order id, ref_valorisation, groupe, lib, libs, abrev,
            // defaut_qte_nb_decimales, ordre, actif, systeme. For example, kilogramme has 3
            // decimals and ordre 3, and all eleven rows are active system rows.
            database.execSQL("INSERT INTO articles_valorisations VALUES (1, 'unite', 'Quantité', 'Unité', 'Unit', 'pce', 0, 1, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (2, 'gramme', 'Poids', 'Gramme', 'Grammes', 'Gr.', 0, 2, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (3, 'kilogramme', 'Poids', 'Kilogramme', 'Kilogrammes', 'Kg.', 3, 3, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (4, 'tonne', 'Poids', 'Tonne', 'Tonnes', 'T.', 1, 4, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (5, 'heure', 'Temps', 'Heure', 'Heures', 'H.', 0, 5, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (6, 'jour', 'Temps', 'Jour', 'Jours', 'J.', 0, 6, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (7, 'annee', 'Temps', 'Année', 'Ann', 'An', 0, 7, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (8, 'metre_lineaire', 'Longueur', 'Mètre linéaire', 'M', 'Ml', 2, 8, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (9, 'metre_carre', 'Surface', 'Mètre carré', 'M', 'm²', 2, 9, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (10, 'metre_cube', 'Volume', 'Métre cube', 'M', 'm³', 2, 10, 1, 1)");
            database.execSQL("INSERT INTO articles_valorisations VALUES (11, 'litre', 'Volume', 'Litre', 'Litres', 'L.', 1, 11, 1, 1)");
        }
        database.setVersion(VERSION_37);
    }

    /**
     * Version 36
     * <li> Ajout de uuid_lm_doc_contenu, statut et details_statut sur les contenus de bons de préparation
     */
    private void migration36() {
        // The personalisation characteristics are moved first, then three columns are added to
        // bons_preparations_contenu. The two parts touch different tables.
        personnalisation();

        addColumnIfNotExists("bons_preparations_contenu", "uuid_lm_doc_contenu", "TEXT");
        addColumnIfNotExists("bons_preparations_contenu", "statut", "TEXT");
        addColumnIfNotExists("bons_preparations_contenu", "details_statut", "TEXT");

        database.setVersion(VERSION_36);
    }

    /**
     * Migration des caractéristiques d'options de personnalisations.
     * <br> Les caractéristiques personnalisables passent en usage option_personnalisation_vente
     * et leurs valeurs sont déplacées de articles_caracs vers articles_option_personnalisation_vente_caracs.
     */
    private void personnalisation() {
        // The usage update has to run while caracs still has personnalisable, because the rebuild
        // below leaves that column out. Afterwards only usage tells personalisation
        // characteristics apart.
        String QUERY_UPDATE_CARAC_USAGE = "UPDATE caracs SET usage = 'option_personnalisation_vente' WHERE usage = 'article' AND personnalisable = 1";
        database.execSQL(QUERY_UPDATE_CARAC_USAGE);
        // structure de table sans personnalisable.
        String ALTER_TABLE_CARACS = "ALTER TABLE caracs RENAME TO caracs_old";
        database.execSQL(ALTER_TABLE_CARACS);

        // The rebuilt table keeps eleven columns. personnalisable, and any other column not listed
        // here, is not carried over.
        database.execSQL("CREATE TABLE caracs (id_carac INTEGER PRIMARY KEY AUTOINCREMENT,lib TEXT,type TEXT,unit TEXT,usage TEXT,defaut_declinaison INTEGER,ref_carac TEXT,parametre TEXT,ref_erp TEXT,saisie_obligatoire INTEGER,uuid_lm TEXT)");

        database.execSQL("INSERT INTO caracs (id_carac, lib, type, unit, usage, defaut_declinaison, ref_carac, parametre, ref_erp, saisie_obligatoire, uuid_lm) SELECT caracs_old.id_carac, caracs_old.lib, caracs_old.type, caracs_old.unit, caracs_old.usage, caracs_old.defaut_declinaison, caracs_old.ref_carac, caracs_old.parametre, caracs_old.ref_erp, caracs_old.saisie_obligatoire, caracs_old.uuid_lm FROM caracs_old");

        String DROP_TABLE = "DROP TABLE caracs_old";
        database.execSQL(DROP_TABLE);

        // table liaison entre les articles et leur caractéristiques.
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS articles_option_personnalisation_vente_caracs(id_article INT,id_carac INT,valeur TEXT,ordre TEXT)";

        database.execSQL(EXECQUERY_CREATE_TABLE);
        // contrainte d'unicité id_article, id_carac.
        String QUERY_ADD_CONSTRAINT = "CREATE UNIQUE INDEX couple_unik_index_carac_articles_personnalisation ON articles_option_personnalisation_vente_caracs(id_article, id_carac)";
        database.execSQL(QUERY_ADD_CONSTRAINT);
        // déplace les valeurs des caractéristiques de personnalisation.
        String QUERY_INSER_CARAC = "INSERT INTO articles_option_personnalisation_vente_caracs (id_article, id_carac, valeur, ordre)  SELECT ac.id_article, ac.id_carac, ac.valeur, 1 FROM articles_caracs as ac JOIN caracs as c ON c.id_carac = ac.id_carac WHERE c.usage = 'option_personnalisation_vente'";
        // Every moved value gets ordre 1.
        database.execSQL(QUERY_INSER_CARAC);

        // Runs after the copy, using the same join, so it deletes exactly the article
        // characteristic rows that were just copied into the new table.
        String QUERY_DELETE_TRANSFERED_PERSONNALISATION = "DELETE FROM  articles_caracs WHERE id_article_carac in ( SELECT ac.id_article_carac  FROM articles_caracs as ac JOIN caracs as c ON c.id_carac = ac.id_carac WHERE c.usage = 'option_personnalisation_vente')";
        database.execSQL(QUERY_DELETE_TRANSFERED_PERSONNALISATION);
    }

    /**
     * Version 35
     * <li> Ajout de source_key / source_id sur les bons de préparation
     */
    private void migration35() {
        // bons_preparations gets source_key (TEXT) and source_id (INT), both with no default.
        addColumnIfNotExists("bons_preparations", "source_key", "TEXT");
        addColumnIfNotExists("bons_preparations", "source_id", "INT");
        database.setVersion(VERSION_35);
    }

    /**
     * Version 34
     */
    protected void migration34() {

        database.setVersion(VERSION_34);
    }

    /**
     * Version 33
     * <br> Ajout de la gestion de l'optin au niveau du client
     */
    private void migration33() {
        // The three optin columns go through addOptin and the guarded helper, so a client that
        // already has them is left unchanged.
        addOptin();
        database.setVersion(VERSION_33);
    }

    /**
     * Ajout des colonnes optin_entreprise, optin_partenaires et optout sur les clients
     */
    private void addOptin() {
        addColumnIfNotExists("clients", "optin_entreprise", "INT");
        addColumnIfNotExists("clients", "optin_partenaires", "INT");
        addColumnIfNotExists("clients", "optout", "INT");
    }

    /**
     * Version 32
     */
    private void migration32() {
        // Adds the unique pair constraints first, then drops articles_groupes_declinaisons_membres
        // with a plain DROP that throws if the table is absent.
        addIndexPart4();
        // supprime la table.
        String QUERY_DROP_TABLE = "DROP TABLE articles_groupes_declinaisons_membres";
        database.execSQL(QUERY_DROP_TABLE);
        database.setVersion(VERSION_32);
    }

    /**
     * Ajout de la contrainte d'unicité des tables de Jointures additionnelles.
     */
    private void addIndexPart4() {
        // stock articles.
        String QUERY_DELETE_DOUBLONS = "DELETE FROM stocks_articles WHERE rowid NOT IN (SELECT min(rowid) FROM stocks_articles GROUP BY id_stock, id_article )";
        // Each table follows the same pattern: delete every row except the lowest rowid for each
        // key, then create the unique index on that key. The DELETE must come first, or the index
        // creation fails on duplicates.
        database.execSQL(QUERY_DELETE_DOUBLONS);
        String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX couple_unik_index_stocks_articles ON stocks_articles(id_stock, id_article)";
        database.execSQL(QUERY_CREATE_INDEX);

        // stock articles sn.
        QUERY_DELETE_DOUBLONS = "DELETE FROM stocks_articles_sn WHERE rowid NOT IN ( SELECT min(rowid) FROM stocks_articles_sn GROUP BY id_stock, id_article, numero_serie  )";
        // Serial numbers are unique per (id_stock, id_article, numero_serie), so the same number
        // can still appear in two different stocks.
        database.execSQL(QUERY_DELETE_DOUBLONS);
        QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX couple_unik_index_stocks_articles_sn ON stocks_articles_sn(id_stock, id_article, numero_serie)";
        database.execSQL(QUERY_CREATE_INDEX);

        // liaisons articles.
        QUERY_DELETE_DOUBLONS = "DELETE FROM articles_liaisons WHERE rowid NOT IN ( SELECT min(rowid) FROM articles_liaisons GROUP BY id_article, id_article2, id_article_liaison_type  )";
        // The link type is part of the key, so the same pair of articles can be linked once under
        // each link type.
        database.execSQL(QUERY_DELETE_DOUBLONS);
        QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX couple_unik_index_articles_liaisons ON articles_liaisons(id_article, id_article2, id_article_liaison_type)";
        database.execSQL(QUERY_CREATE_INDEX);
    }

    /**
     * Version 31
     * Ajout d'un champ commentaire sur les lignes de contenu d'un bon de préparation
     */
    private void migration31() {
        // Both columns are added through the helper with no default, so existing lines and sellers
        // hold NULL.
        addColumnIfNotExists("bons_preparations_contenu", "commentaire", "TEXT");

        addColumnIfNotExists("vendeurs", "perm_edit_current_bdp", "INTEGER");
        database.setVersion(VERSION_31);
    }

    /**
     * Version 30
     * <br> numero_impression des impressions en BIGINT
     */
    private void migration30() {
        // The old table is renamed aside, recreated with numero_impression as BIGINT, refilled
        // with SELECT * and then dropped.
        String ALTER_TABLE_CARACS = "ALTER TABLE impressions RENAME TO impressions_old";
        database.execSQL(ALTER_TABLE_CARACS);
        // table impressions
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS impressions" +
                "(id_impression INTEGER PRIMARY KEY AUTOINCREMENT," + "date TEXT," + "type_objet TEXT," + "id_objet TEXT,"
                + "id_vendeur INT," + "duplicata INT," + "type_impression TEXT," + "nb_impression INT," + "norme TEXT"
                + "," + "imprime TEXT" + "," + "numero_impression BIGINT" + ")";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // Positional copy: impressions_old must have exactly these eleven columns in this order,
        // or the INSERT fails and the pass rolls back.
        String QUERY_SAVE_IMPRESSIONS = "INSERT INTO impressions SELECT * FROM impressions_old";
        database.execSQL(QUERY_SAVE_IMPRESSIONS);
        String DROP_TABLE = "DROP TABLE impressions_old";
        database.execSQL(DROP_TABLE);
        database.setVersion(VERSION_30);
    }

    /**
     * Version 29
     * <br> Contrainte d'unicité sur le id_message des messages reçus
     * <br> Table de gestion des numéros de séquences XRetail
     */
    private void migration29() {
        // Keeps the earliest row for each id_message before the unique index is built. A message
        // received three times keeps only its lowest rowid.
        String QUERY_DELETE_DOUBLONS = "DELETE FROM edi_messages_recu_queue WHERE rowid NOT IN (SELECT min(rowid) FROM edi_messages_recu_queue GROUP BY id_message )";
        database.execSQL(QUERY_DELETE_DOUBLONS);
        String QUERY_CREATE_INDEX = "CREATE UNIQUE INDEX unik_id_message_lmbmessage ON edi_messages_recu_queue(id_message)";
        database.execSQL(QUERY_CREATE_INDEX);
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE spec_gl_xretail_sequences (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,object TEXT,id_object INTEGER,sequence_number INTEGER)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        database.setVersion(VERSION_29);
    }

    /**
     * Version 28
     * <br> Ajout du montant en devise dans la table tiroir_caisses_contenu
     */
    private void migration28() {
        // A direct ALTER that adds a real amount in currency to drawer contents, with no default.
        String QUERY_ADD_COLUMN = "ALTER TABLE tiroir_caisses_contenu ADD COLUMN montant_devise REAL";
        database.execSQL(QUERY_ADD_COLUMN);
        database.setVersion(VERSION_28);
    }

    /**
     * Version 27
     * <li> Création de la table des contrôles de tiroir caisse et ajout de la source des mouvements
     */
    private void migration27() {
        // Creates the drawer control table with theoretical and counted details as text, then adds
        // two source columns to tiroir_caisses_moves.
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE tiroir_caisses_controles"
                + "(id_tiroir_caisse_controle INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_tiroir_caisse INTEGER," + "id_user INTEGER," + "date_controle TEXT," + "commentaire TEXT," + "type_controle TEXT,"
                + "detail_theorique TEXT, " + "detail_controle TEXT"
                + ")";

        database.execSQL(EXECQUERY_CREATE_TABLE);

        // Direct ALTERs on tiroir_caisses_moves; they throw if source_type or source_id already
        // exists.
        EXECQUERY_CREATE_TABLE = "ALTER TABLE tiroir_caisses_moves ADD COLUMN source_type TEXT";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        EXECQUERY_CREATE_TABLE = "ALTER TABLE tiroir_caisses_moves ADD COLUMN source_id TEXT";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        database.setVersion(VERSION_27);
    }

    /**
     * Version 26
     * <li> Ajout d'un champs info_supp & uuid_lm dans tiroir_caisses_moves
     */
    private void migration26() {
        // These four columns go through the helper, so any of them that already exists is skipped.
        addColumnIfNotExists("tiroir_caisses_moves", "info_supp", "TEXT");
        addColumnIfNotExists("tiroir_caisses_moves", "uuid_lm", "TEXT");
        addColumnIfNotExists("vendeurs", "perm_consulte_historique_operation_caisse", "INTEGER");
        addColumnIfNotExists("vendeurs", "perm_correction_operation_caisse", "INTEGER");
        database.setVersion(VERSION_26);
    }

    /**
     * Version 25
     * <li> Renommage de la colonne ids_reglements_modes en liste_reglements_modes
     */
    private void migration25() {
        // Renames ids_reglements_modes to liste_reglements_modes by copying into a new table,
        // dropping the original and renaming the copy. Values are carried over unchanged.
        String q1 = "CREATE TABLE 'caisses_terminaux_modes_ouverture_tmp' ('id_terminal_caisse_mode_ouverture' INTEGER PRIMARY KEY, 'lib' TEXT, 'abrev' TEXT, 'description' TEXT, 'actif' INTEGER, 'liste_reglements_modes' TEXT)";
        database.execSQL(q1);

        String q2 = "INSERT INTO caisses_terminaux_modes_ouverture_tmp (id_terminal_caisse_mode_ouverture, lib, abrev, description, actif, liste_reglements_modes) SELECT id_terminal_caisse_mode_ouverture, lib, abrev, description, actif, ids_reglements_modes FROM caisses_terminaux_modes_ouverture";
        database.execSQL(q2);

        String q3 = "DROP TABLE caisses_terminaux_modes_ouverture";
        database.execSQL(q3);

        String q4 = "ALTER TABLE caisses_terminaux_modes_ouverture_tmp RENAME TO caisses_terminaux_modes_ouverture";
        database.execSQL(q4);

        database.setVersion(VERSION_25);
    }

    /**
     * <li> Differents scripts de migration pour terminal de caisse
     */
    protected void migration24() {
        // migrate1 receives the shared connection, so its changes join this pass's transaction.
        DBTerminalCaisseMigration.migrate1(database);
        database.setVersion(VERSION_24);
    }

    /**
     * <li> Ajout de la ref_interne des motifs d'abandon de vente
     */
    private void migration23() {
        // Abandon reasons get an internal reference with no default, added through the guarded
        // helper.
        addColumnIfNotExists(
                "ventes_motifs_abandon",
                "ref_interne",
                "TEXT"
        );
        database.setVersion(VERSION_23);
    }

    /**
     * <li> Ajout des champs plafond & regle_application sur les codes remises
     */
    private void migration22() {
        // Adds plafond and regle_application, then sets every existing code to plafond 100 and
        // rule 'CASCADE'.
        database.execSQL(
                "ALTER TABLE ventes_codes_remises ADD COLUMN plafond REAL"
        );
        database.execSQL(
                "ALTER TABLE ventes_codes_remises ADD COLUMN regle_application TEXT"
        );
        database.execSQL(
                "UPDATE ventes_codes_remises set plafond = 100"
        );
        database.execSQL(
                "UPDATE ventes_codes_remises set regle_application = 'CASCADE'"
        );
        database.setVersion(VERSION_22);
    }

    /**
     * Ajout des conditions AM par ensemble et mise à jour des règles des articles dont la reference1 commence par 400
     */
    private void migration21() {
        ajoutTableAMCondition();
        // Marks articles whose reference1 is exactly seven characters and starts with 400.
        // '4001234' matches, while '400123' (six characters) and '4101234' do not. Matching
        // articles get editable price, mandatory editing and unknown-article status, with label,
        // description and VAT locked.
        String UP_REF_INT_REGLES = "UPDATE articles SET ve_edit_lib=0, ve_edit_description = 0, ve_edit_tva = 0, ve_article_inconnu = 1, ve_edit_prix = 1, must_be_edited = 1 WHERE reference1 LIKE '400%' AND LENGTH(reference1) = 7";
        database.execSQL(UP_REF_INT_REGLES);
        database.setVersion(VERSION_21);
    }

    /**
     * Création des tables de conditions AM par ensemble d'articles, de catégories et de marques
     */
    private void ajoutTableAMCondition() {
        //ENSEMBLE
        String am_conditions_types_ensemble_articles = "CREATE TABLE am_conditions_types_ensemble_articles( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, id_groupe INTEGER, id_article INTEGER, qte_min REAL, qte_max REAL, amt_min REAL, qte REAL)";
        // The three tables share one layout and differ only in the id column, which is an article,
        // a category or a brand. id_groupe gathers the rows of one set.
        database.execSQL(am_conditions_types_ensemble_articles);

        String am_conditions_types_ensemble_categ = "CREATE TABLE am_conditions_types_ensemble_categories( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, id_groupe INTEGER, id_categorie INTEGER, qte_min REAL, qte_max REAL, amt_min REAL, qte REAL)";
        database.execSQL(am_conditions_types_ensemble_categ);

        String am_conditions_types_ensemble_marques = "CREATE TABLE am_conditions_types_ensemble_marques( id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER, id_groupe INTEGER, id_marque INTEGER, qte_min REAL, qte_max REAL, amt_min REAL, qte REAL)";
        database.execSQL(am_conditions_types_ensemble_marques);
    }

    /**
     * Ajout de permissions vendeur, de l'historique vendeur et des modes d'ouverture de caisse
     */
    private void migration20() {
        // Six direct ALTERs on vendeurs; migration66 later rebuilds vendeurs without these
        // columns.
        String QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_vente_montant_max' REAL";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_reduire_qte_ligne_vente' INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_supprimer_ligne_vente' INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_intervenir_superviseur' INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_depasser_montant_max_reglement' INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_depasser_montant_max_remboursement' INTEGER";
        database.execSQL(QUERY);

        // Ajout du type d'évènement destiné aux actions vendeurs.
        QUERY = "INSERT INTO 'historique__events_types' ('id_histo_event_type', 'ref_histo_event_type', 'lib', 'tag_lib', 'lifetime', 'min_lifetime', 'max_lifetime', 'actif') VALUES  (3, 'VENDEUR', 'vendeur', 'VENDEUR', 24, 24, 48, 0)";

        database.execSQL(QUERY);
        // Création de l'historique des vendeurs.
        QUERY = "CREATE TABLE 'historique_vendeur' ('id_histo' INTEGER PRIMARY KEY AUTOINCREMENT, 'date' DATE, 'id_user' INTEGER, 'id_histo_event_type' INTEGER, 'id_histo_event_action' INTEGER, 'id_superviseur' INTEGER, 'params' TEXT)";

        database.execSQL(QUERY);
        // ids_reglements_modes is renamed to liste_reglements_modes later, by migration25.
        QUERY = "CREATE TABLE 'caisses_terminaux_modes_ouverture' ('id_terminal_caisse_mode_ouverture' INTEGER PRIMARY KEY, 'lib' TEXT, 'abrev' TEXT, 'description' TEXT, 'actif' INTEGER, 'ids_reglements_modes' TEXT)";

        database.execSQL(QUERY);
        // ajout du mode d'ouverture sur les contrôles de caisse.
        QUERY = "ALTER TABLE 'caisse_controles' ADD COLUMN 'id_terminal_caisse_mode_ouverture' INTEGER";
        database.execSQL(QUERY);

        // ajout de l'action intervention superviseur.
        QUERY = "INSERT INTO 'historique__events_actions' ('ref_histo_event_action', 'lib', 'tag_lib') VALUES ('INTERVENTION_SUPERVISEUR', 'INTERVENTION_SUPERVISEUR', 'INTERVENTION_SUPERVISEUR')";
        database.execSQL(QUERY);
        database.setVersion(VERSION_20);
    }

    /**
     * Rebuilds the AM condition tables with quantity ranges, then tries the article rule columns
     * again.
     */
    private void migration19() {
        refactoAM();
        // addArticleRegle already ran in migration17, so on bases coming through it the first
        // ALTER throws for the existing column. The catch keeps that from aborting the pass, and
        // the rest of addArticleRegle is skipped.
        try {
            addArticleRegle();
        } catch (Exception ignored) {
        }
        database.setVersion(VERSION_19);
    }

    /**
     * Recréation des tables de conditions AM avec des bornes qte_min / qte_max.
     */
    private void refactoAM() {
        // Five tables are renamed aside, recreated with id, qte_min and qte_max, refilled and
        // dropped. Old rows get new AUTOINCREMENT ids, because id is not in the copied column
        // list.
        database.execSQL("ALTER TABLE 'am_conditions_types_articles' RENAME TO 'am_conditions_types_articles_old'");
        database.execSQL("ALTER TABLE 'am_conditions_types_categ_article' RENAME TO 'am_conditions_types_categ_article_old'");
        database.execSQL("ALTER TABLE 'am_conditions_types_marques' RENAME TO 'am_conditions_types_marques_old'");
        database.execSQL("ALTER TABLE 'am_conditions_types_article_carac' RENAME TO 'am_conditions_types_article_carac_old'");
        database.execSQL("ALTER TABLE 'am_conditions_types_article_promo' RENAME TO 'am_conditions_types_article_promo_old'");
        // recréation des tables.
        database.execSQL("CREATE TABLE 'am_conditions_types_articles'\n (  id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER,  id_article INTEGER,  qte_min FLOAT ,  qte_max FLOAT   )");

        // The old qte becomes qte_min and qte_max is set to 1000000, so an old row with qte 3
        // becomes the range 3 to 1000000.
        database.execSQL("INSERT INTO 'am_conditions_types_articles'\n (  id_am_condition ,  id_article ,  qte_min,  qte_max  ) SELECT  id_am_condition ,  id_article ,  qte,  1000000  FROM am_conditions_types_articles_old");

        database.execSQL("CREATE TABLE 'am_conditions_types_marques'  (  id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER,  id_marque INTEGER,  qte_min REAL ,  qte_max REAL   )");

        database.execSQL("INSERT INTO 'am_conditions_types_marques'\n (  id_am_condition ,  id_marque ,  qte_min,  qte_max  ) SELECT  id_am_condition ,  id_marque ,  qte,  1000000  FROM am_conditions_types_marques_old");

        database.execSQL("CREATE TABLE 'am_conditions_types_categ_article'  (  id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER,  id_categ_article INTEGER,  qte_min REAL ,  qte_max REAL   )");

        database.execSQL("INSERT INTO 'am_conditions_types_categ_article'\n (  id_am_condition ,  id_categ_article ,  qte_min,  qte_max  ) SELECT  id_am_condition ,  id_categ_article ,  qte,  1000000  FROM am_conditions_types_categ_article_old");

        database.execSQL("CREATE TABLE 'am_conditions_types_article_carac'  (  id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER,  id_carac INTEGER,  value TEXT,  qte_min REAL ,  qte_max REAL   )");

        // Characteristic and promotion conditions had no quantity, so they get the range 0 to
        // 1000000.
        database.execSQL("INSERT INTO 'am_conditions_types_article_carac'\n (  id_am_condition ,  id_carac ,  value ,  qte_min,  qte_max  ) SELECT  id_am_condition ,  id_carac ,  value ,  0 ,  1000000  FROM am_conditions_types_article_carac_old");

        database.execSQL("CREATE TABLE 'am_conditions_types_article_promo'  (  id INTEGER PRIMARY KEY AUTOINCREMENT,  id_am_condition INTEGER,  id_tarif_promotion INTEGER,  qte_min REAL ,  qte_max REAL   )");

        database.execSQL("INSERT INTO 'am_conditions_types_article_promo'\n (  id_am_condition ,  id_tarif_promotion ,  qte_min,  qte_max  ) SELECT  id_am_condition ,  id_tarif_promotion ,  0,  1000000  FROM am_conditions_types_article_promo_old");

        // The old tables are dropped only after all five copies have succeeded.
        database.execSQL("DROP TABLE am_conditions_types_articles_old");
        database.execSQL("DROP TABLE am_conditions_types_categ_article_old");
        database.execSQL("DROP TABLE am_conditions_types_marques_old");
        database.execSQL("DROP TABLE am_conditions_types_article_carac_old");
        database.execSQL("DROP TABLE am_conditions_types_article_promo_old");
    }

    /**
     * Version 18
     */
    protected void migration18() {
        addIndexPart3();
        database.setVersion(VERSION_18);
    }

    /**
     * Ajout d'index sur articles_caracs, caracs et ventes_contenu
     */
    private void addIndexPart3() {
        // All five indexes use IF NOT EXISTS, so this step can meet indexes that already exist
        // without failing.
        String QUERY_CREATE_INDEX_ARTICLES_CARACS = "CREATE INDEX IF NOT EXISTS index_article_carac_id_article ON articles_caracs(id_article)";
        database.execSQL(QUERY_CREATE_INDEX_ARTICLES_CARACS);
        String QUERY_CREATE_INDEX_ARTICLES_CARACS_ID_CARAC = "CREATE INDEX IF NOT EXISTS articles_caracs_id_carac_index ON articles_caracs(id_carac)";
        database.execSQL(QUERY_CREATE_INDEX_ARTICLES_CARACS_ID_CARAC);
        String QUERY_CREATE_INDEX_CARACS_ID_CARAC = "CREATE INDEX IF NOT EXISTS caracs_id_carac_index ON caracs(id_carac)";
        database.execSQL(QUERY_CREATE_INDEX_CARACS_ID_CARAC);
        String QUERY_CREATE_INDEX_CARACS_PERSONNALISABLE = "CREATE INDEX IF NOT EXISTS caracs_personnalisable_index ON caracs(personnalisable)";
        database.execSQL(QUERY_CREATE_INDEX_CARACS_PERSONNALISABLE);

        String QUERY_CREATE_VENTE_CONTENU_INDEX = "CREATE INDEX IF NOT EXISTS index_vente_contenu_id_vente ON ventes_contenu(id_vente)";
        database.execSQL(QUERY_CREATE_VENTE_CONTENU_INDEX);
    }

    /**
     * Version 17
     */
    protected void migration17() {
        addArticleRegle();
        database.setVersion(VERSION_17);
    }

    /**
     * Ajout des champs symbolisant les restrictions d'usages.
     */
    private void addArticleRegle() {
        // Plain ALTERs followed by UPDATEs that set the five flags to 0 on every article. An
        // existing column makes its ALTER throw, and migration19 wraps its call to this method in
        // a try/catch for that reason.
        String QUERY = "ALTER TABLE articles ADD COLUMN ve_edit_lib INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE articles ADD COLUMN ve_edit_description INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE articles ADD COLUMN ve_edit_prix INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE articles ADD COLUMN ve_edit_tva INTEGER";
        database.execSQL(QUERY);
        QUERY = "ALTER TABLE articles ADD COLUMN ve_article_inconnu INTEGER";
        database.execSQL(QUERY);

        // New columns start as NULL, so each one is set to 0 explicitly on every row.
        String UP_REF_INT_REGLES = "UPDATE articles SET ve_edit_lib = 0";
        database.execSQL(UP_REF_INT_REGLES);
        UP_REF_INT_REGLES = "UPDATE articles SET ve_edit_description = 0";
        database.execSQL(UP_REF_INT_REGLES);
        UP_REF_INT_REGLES = "UPDATE articles SET ve_edit_prix = 0";
        database.execSQL(UP_REF_INT_REGLES);
        UP_REF_INT_REGLES = "UPDATE articles SET ve_edit_tva = 0";
        database.execSQL(UP_REF_INT_REGLES);
        UP_REF_INT_REGLES = "UPDATE articles SET ve_article_inconnu = 0";
        database.execSQL(UP_REF_INT_REGLES);
    }

    /**
     * Version 16
     */
    protected void migration16() {
        String EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN ref_interne TEXT";
        // A direct ALTER with no default, so sellers that already exist hold NULL in ref_interne.
        database.execSQL(EXECQUERY_ALTER_VENDEURS);

        database.setVersion(VERSION_16);
    }

    /**
     * Version 15
     */
    protected void migration15() {
        String EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_impression_duplicata' INTEGER";

        database.execSQL(EXECQUERY_ALTER_VENDEURS);

        database.setVersion(VERSION_15);
    }

    /**
     * Version 14
     */
    protected void migration14() {

        // A direct ALTER for the return details on sale lines, then seventeen seller flags.
        database.execSQL("ALTER TABLE ventes_contenu ADD COLUMN details_retour TEXT");

        addPermissionsVendeur();

        database.setVersion(VERSION_14);
    }

    /**
     * Ajout des permissions vendeur nouvelles.
     */
    private void addPermissionsVendeur() {
        // Seventeen flags, one column each, added with plain ALTERs. None has a default, so
        // existing sellers hold NULL until a flag is set.
        String EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_ajouter_commentaire_ligne' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_modifer_tva_ligne' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_enregistrer_retour_libre' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_enregistrer_retour_degrade' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_enregistrer_retour_hors_delai' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_mise_en_attente_vente' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);

        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_caisse_ajout_especes' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_caisse_prelevement_especes' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_catalogue' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_annuaire_clients' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_operation_caisse' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_creances_clients' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_etat_stocks' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_inventaire' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_acces_sauvegardes' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);

        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_modification_password' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
        EXECQUERY_ALTER_VENDEURS = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_modification_avatar' INTEGER";
        database.execSQL(EXECQUERY_ALTER_VENDEURS);
    }

    /**
     * Version 13
     */
    protected void migration13() {
        // suppression des doublons et contraintes d'unicité sur les tables de jointure articles.
        changeStructureJointure();
        // Plain CREATE INDEX statements without IF NOT EXISTS: the two article indexes must not
        // exist yet.
        addIndexPart2();
        database.setVersion(VERSION_13);
    }

    /**
     * Changement des contraintes et nettoyage des doublons dans les tables de jointures articles.
     */
    private void changeStructureJointure() {
        //articles tarifs
        String QUERY_DELETE_DOUBLONS_ARTICLE_TARIF = "DELETE FROM articles_tarifs WHERE rowid NOT IN (SELECT min(rowid) FROM articles_tarifs GROUP BY id_tarif, id_article )";
        // Keeps the lowest rowid for each (id_tarif, id_article) pair, then creates a unique index
        // on that pair. migration63 later adds qte to the key.
        database.execSQL(QUERY_DELETE_DOUBLONS_ARTICLE_TARIF);

        String QUERY_CONTRAINTE_DOUBLONS_ARTICLE_TARIF = "CREATE UNIQUE INDEX unik_couple_article_tarif_index ON articles_tarifs(id_tarif, id_article)";
        database.execSQL(QUERY_CONTRAINTE_DOUBLONS_ARTICLE_TARIF);

        //articles caracs
        String DELETE_DOUBLON_ARTICLE_CARAC = "DELETE FROM articles_caracs WHERE rowid NOT IN (SELECT min(rowid) FROM articles_caracs GROUP BY id_carac, id_article )";
        database.execSQL(DELETE_DOUBLON_ARTICLE_CARAC);

        String QUERY_CONTRAINTE_DOUBLONS_ARTICLE_CARAC = "CREATE UNIQUE INDEX unik_couple_article_carac_index ON articles_caracs(id_carac, id_article)";
        database.execSQL(QUERY_CONTRAINTE_DOUBLONS_ARTICLE_CARAC);

        //catalogueCategories
        String QUERY_REMOVE_SECONDAIRES_ARTICLE_CATEGORIE = "DELETE FROM articles_categories WHERE principal = '0'";
        // Links whose principal equals '0' are deleted before the cleanup, so each article keeps
        // only its principal links, at most one per category.
        database.execSQL(QUERY_REMOVE_SECONDAIRES_ARTICLE_CATEGORIE);

        String QUERY_SUPPRIME_DOUBLONS_CATEGORIES_ARTICLES = "DELETE FROM articles_categories WHERE rowid NOT IN (SELECT min(rowid) FROM articles_categories GROUP BY id_catalogue_categorie, id_article )";
        database.execSQL(QUERY_SUPPRIME_DOUBLONS_CATEGORIES_ARTICLES);

        String QUERY_ADD_NEW_CONTRAINTE_CATEGORIES_ARTICLES = "CREATE UNIQUE INDEX unik_couple_article_categorie_index ON articles_categories(id_catalogue_categorie, id_article)";
        database.execSQL(QUERY_ADD_NEW_CONTRAINTE_CATEGORIES_ARTICLES);
    }

    /**
     * Ajout d'index sur les articles.
     */
    private void addIndexPart2() {
        // Two non-unique indexes on articles, one on uuid_lm and one on code_barre_lmb.
        String QUERY_CREATE_INDEX = "CREATE INDEX uuid_lm_index ON articles(uuid_lm)";
        database.execSQL(QUERY_CREATE_INDEX);

        QUERY_CREATE_INDEX = "CREATE INDEX code_barre_lmb_index ON articles(code_barre_lmb)";

        database.execSQL(QUERY_CREATE_INDEX);
    }

    /**
     * Version 12
     */
    protected void migration12() {
        reglementsAnnules();
        database.setVersion(VERSION_12);
    }

    /**
     * Ajout de la colonne reglements_annules aux objets vente, blc et commande.
     */
    private void reglementsAnnules() {
        // The three document tables get reglements_annules through the helper, with no default.
        addColumnIfNotExists("ventes", "reglements_annules", "TEXT");
        addColumnIfNotExists("blcs", "reglements_annules", "TEXT");
        addColumnIfNotExists("commandes", "reglements_annules", "TEXT");
    }

    /**
     * Version 11
     */
    protected void migration11() {
        // A direct ALTER that adds the seller to cash movements, with no default.
        database.execSQL("ALTER TABLE caisse_mouvements ADD COLUMN id_vendeur INTEGER");
        database.setVersion(VERSION_11);
    }

    /**
     * Version 10
     */
    protected void migration10() {
        database.execSQL("ALTER TABLE ventes_contenu ADD COLUMN infos_supp TEXT");
        database.setVersion(VERSION_10);
    }

    /**
     * <b>Version 9<br></b>
     * Ajout de l'ordre des réglements mode
     */
    protected void migration9() {
        reglementModesOrdre();
        database.setVersion(VERSION_9);
    }

    /**
     * Ajout de l'ordre des réglements mode
     */
    protected void reglementModesOrdre() {
        // The ALTER throws when ordre already exists. The catch then skips the UPDATE too, so an
        // ordre that is already set is never overwritten here.
        try {
            String query = "ALTER TABLE reglements_modes ADD COLUMN 'ordre' INTEGER";
            database.execSQL(query);

            // init les ordres par défaut
            query = "UPDATE reglements_modes SET ordre = id_reglement_mode WHERE ordre IS NULL";
            // Each mode's default position is its own id, so mode 4 gets ordre 4. The IS NULL test
            // leaves alone any ordre that is already set.
            database.execSQL(query);
        } catch (Exception ignored) {
        }
    }

    /**
     * Version 8
     * <br> Ajout de id_tarif_promotion sur articles_tarifs_promo
     */
    protected void migration8() {
        // A direct ALTER; existing promotional prices hold NULL in id_tarif_promotion.
        database.execSQL("ALTER TABLE articles_tarifs_promo ADD COLUMN 'id_tarif_promotion' INTEGER");
        database.setVersion(VERSION_8);
    }

    /**
     * Version 7.
     * <b>Gestion des numéros de séquence</b> sur l'historique d'ouverture du tiroir caisse,
     * les contrôles et les mouvements de caisse.
     *
     * <b>Gestion des multi logins vendeurs</b>
     * <br> Création de la table vendeurs_logins
     * <br> Reprise du login rapide des vendeurs en login nfc
     */
    protected void migration7() {

        // Sequence numbers, applied flags on the AM tables and the seller login table are handled
        // in turn. The three helpers touch separate tables.
        manageSequenceNumber();

        amEffectApplication();

        vendeurLogins();

        database.execSQL("ALTER TABLE ventes ADD COLUMN 'numero_fidelite' TEXT");

        database.setVersion(VERSION_7);
    }

    /**
     * Création de la table vendeurs_logins
     * Reprise du login rapide des vendeurs en login nfc, puis suppression du login rapide.
     */
    private void vendeurLogins() {
        String QUERY_CREATE_VENDEUR_LOGIN = "CREATE TABLE IF NOT EXISTS 'vendeurs_logins' ('id_vendeur_login' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_vendeur' INTEGER, 'identifiant' TEXT, 'ref_vendeur_login_type' TEXT, 'params' TEXT, 'actif' INTEGER)";
        database.execSQL(QUERY_CREATE_VENDEUR_LOGIN);

        // Copies each non-null login_rapide as an 'nfc' login before the UPDATE below clears the
        // column. Running the two statements in the other order would lose every fast login.
        String QUERY_MIGRATE_LOGIN_VENDEUR = "INSERT INTO vendeurs_logins (id_vendeur, ref_vendeur_login_type, identifiant) SELECT id_vendeur, 'nfc', login_rapide FROM vendeurs WHERE login_rapide IS NOT NULL";
        database.execSQL(QUERY_MIGRATE_LOGIN_VENDEUR);
        String QUERY_UPDATE_VENDEUR = "UPDATE vendeurs SET login_rapide = NULL";
        database.execSQL(QUERY_UPDATE_VENDEUR);
    }

    /**
     * Ajout de la colonne applied sur les tables AM des documents
     */
    private void amEffectApplication() {
        // Adds an applied flag with no default to each of the four AM document tables.
        database.execSQL(
                "ALTER TABLE am_ventes ADD COLUMN 'applied' INTEGER"
        );
        database.execSQL(
                "ALTER TABLE am_commandes ADD COLUMN 'applied' INTEGER"
        );
        database.execSQL(
                "ALTER TABLE am_blcs ADD COLUMN 'applied' INTEGER"
        );
        database.execSQL(
                "ALTER TABLE am_devis ADD COLUMN 'applied' INTEGER"
        );
    }

    /**
     * Gestion des numero séquences pour l'historique des objet.
     */
    private void manageSequenceNumber() {
        // Three direct ALTERs add sequence_number with no default, so rows that already exist hold
        // NULL.
        String EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'historique_tiroir_caisse_ouverture' ADD COLUMN 'sequence_number' INTEGER";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
        EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'caisse_controles' ADD COLUMN 'sequence_number' INTEGER";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
        EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'caisse_mouvements' ADD COLUMN 'sequence_number' INTEGER";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
    }


    /**
     * Version 6
     * Ajout du type de mouvement de caisse
     */
    protected void migration6() {
        // A direct ALTER; existing cash movements hold NULL in caisse_mouvement_type.
        database.execSQL("ALTER TABLE caisse_mouvements ADD COLUMN 'caisse_mouvement_type' TEXT");
        database.setVersion(VERSION_6);
    }

    /**
     * Version 5
     * <br> Ajout des conditions AM sur les modes de paiement et types de cartes
     *
     * <b>Migration Pays ISO</b>
     *
     * <br> Ajout de la table des motifs de retour de vente
     */
    protected void migration5() {
        // DBPaysIsoMigrations.migrate runs on the same connection, so its changes join this pass's
        // transaction and roll back with it.
        amConditionOnReglements();
        DBPaysIsoMigrations.migrate(database);
        ventesMotifsRetour();
        database.setVersion(VERSION_5);
    }

    /**
     * Db de l'AM condition AM payment
     * Ajout de la table des règlements
     * Ajout de la table des types de cartes
     */
    private void amConditionOnReglements() {
        String query = "CREATE TABLE 'am_conditions_types_payment_method'  ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'id_reglement_type' INTEGER)";
        database.execSQL(query);
        query = "CREATE TABLE 'am_conditions_types_card_type'  ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'payment_card_type' TEXT)";
        database.execSQL(query);
    }

    /**
     * Ajout des tables des motifs de retours de vente,
     * Ajout des liaisons avec les ventes,
     * Ajout des permissions maximales sur le montants du retour.
     */
    private void ventesMotifsRetour() {
        // The table uses IF NOT EXISTS, but the three ALTERs are plain and throw if their columns
        // already exist.
        database.execSQL("CREATE TABLE IF NOT EXISTS 'ventes_motifs_retour' ('id_vente_motif_retour' INTEGER PRIMARY KEY AUTOINCREMENT, 'uuid_lm' TEXT, 'lib' TEXT, 'systeme' INTEGER, 'actif' INTEGER)");
        String query = "ALTER TABLE 'ventes' ADD COLUMN 'id_vente_motif_retour' INTEGER";
        database.execSQL(query);
        query = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_retour_montant_max' REAL";
        database.execSQL(query);
        query = "ALTER TABLE 'vendeurs' ADD COLUMN 'perm_retour_difference_montant_max' REAL";
        database.execSQL(query);
    }

    /**
     * Gestion des index.
     */
    protected void migration4() {
        addIndex();
        database.setVersion(VERSION_4);
    }

    /**
     * Ajout d'index sur les articles et catégories.
     */
    private void addIndex() {

        // Twelve plain CREATE INDEX statements on articles_tarifs, articles, catalogue_categories
        // and articles_categories. None uses IF NOT EXISTS, so an existing index with the same
        // name makes the step fail.
        String RN_INDEX = "CREATE INDEX id_article_index ON articles_tarifs(id_article)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX statut_declinaison_index ON articles(statut_declinaison)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX statut_dispo_index ON articles(statut_dispo)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX systeme_index ON articles(systeme)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX code_barre1_index ON articles(code_barre1)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX arbre_gauche_index ON catalogue_categories(arbre_gauche)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX arbre_droit_index ON catalogue_categories(arbre_droit)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX actif_index ON catalogue_categories(actif)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX profondeur_index ON catalogue_categories(profondeur)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX id_article_index_2 ON articles_categories(id_article)";

        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX articles_categories_index ON articles_categories(id_catalogue_categorie)";
        database.execSQL(RN_INDEX);

        RN_INDEX = "CREATE INDEX principal_index ON articles_categories(principal)";
        database.execSQL(RN_INDEX);
    }

    /**
     * Évolutions AM, motifs d'ouverture du tiroir caisse, effets articles,
     * motifs d'abandon de vente et actions utilisateurs
     */
    protected void migration3() {
        // Five separate schema additions, each on its own tables.
        animationMarketingEvo1();
        devMotifTiroirCaisse();
        articlesEffets();
        venteAbandon();
        userActions();
        database.setVersion(VERSION_3);
    }

    /**
     * Création de la table des motifs des ouvertures de tiroir caisse.
     * Création de la table des ouvertures de tiroir caisse
     * Modifications des permissions
     */
    private void devMotifTiroirCaisse() {
        String EXECQUERY_CREATE_TABLE;
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'tiroir_caisse_motifs_ouverture' ('id_motif_ouverture_caisse' INTEGER PRIMARY KEY, 'ref_motif_ouverture_caisse' TEXT, 'lib' TEXT, 'ordre' INTEGER, 'actif' INTEGER, 'systeme' INTEGER)";

        database.execSQL(EXECQUERY_CREATE_TABLE);
        // table de l'historique des ouvertures du tiroir caisse
        database.execSQL("CREATE TABLE 'historique_tiroir_caisse_ouverture' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'date' DATE, 'id_vendeur' INTEGER, 'id_motif_ouverture_caisse' INTEGER, 'details' TEXT)");
        String EXECQUERY_UPDATE_TABLE = "ALTER TABLE vendeurs ADD COLUMN perm_ouvrir_tiroir_caisse INTEGER";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
        // Grants the new drawer-opening permission to every seller that already exists.
        EXECQUERY_UPDATE_TABLE = "UPDATE 'vendeurs' SET 'perm_ouvrir_tiroir_caisse' = 1";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
    }

    /**
     * Évolution de la gestion des animations marketing : groupes d'effets, uuid et compteurs.
     */
    private void animationMarketingEvo1() {
        // table des groupes d'effet
        String EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_effets_groupes' ('id_am_effet_groupe' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am' INTEGER, 'conditions_groupe' TEXT, 'ordre' INTEGER, 'uuid' TEXT)";
        // Creates effect groups, then adds a group id and a uuid to am_effets. The uuid columns on
        // conditions and condition groups start as NULL.
        database.execSQL(EXECQUERY_CREATE_TABLE);

        // table des actions
        String EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'am_effets' ADD COLUMN 'id_am_effet_groupe' INTEGER";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
        EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'am_effets' ADD COLUMN 'uuid' TEXT";
        database.execSQL(EXECQUERY_UPDATE_TABLE);

        /*
         * UUID lié au conditions
         */
        EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'am_conditions' ADD COLUMN 'uuid' TEXT";
        database.execSQL(EXECQUERY_UPDATE_TABLE);
        EXECQUERY_UPDATE_TABLE = "ALTER TABLE 'am_conditions_groupes' ADD COLUMN 'uuid' TEXT";
        database.execSQL(EXECQUERY_UPDATE_TABLE);

        // table des compteurs client
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_conditions_types_clients_compteur'  ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'id_client' INTEGER, 'compteur' INTEGER)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // compteurs client par référence interne
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_conditions_types_clients_compteur_ref_interne'  ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'ref_interne_client' TEXT, 'compteur' INTEGER)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // couple entre AM et compteur.
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_conditions_types_am_compteur'  ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'compteur' INTEGER)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // table des périodes de validités des clients.
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_conditions_types_clients_periode' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'id_client' INTEGER, 'date_debut' TEXT, 'date_fin' TEXT)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
        // périodes de validité par référence interne
        EXECQUERY_CREATE_TABLE = "CREATE TABLE 'am_conditions_types_clients_periode_ref_interne' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_am_condition' INTEGER, 'ref_interne' TEXT, 'date_debut' TEXT, 'date_fin' TEXT)";
        database.execSQL(EXECQUERY_CREATE_TABLE);
    }

    /**
     * Ajout des tables des effets articles, de leurs associations, de leurs erreurs et des effets de vente
     */
    private void articlesEffets() {
        // Four tables for article effects: definitions, links to articles, error log and effects
        // triggered on sales. Each has an AUTOINCREMENT id.
        database.execSQL("CREATE TABLE 'articles_effets' ('id_article_effet' INTEGER PRIMARY KEY AUTOINCREMENT, 'lib' TEXT, 'effet_type' TEXT, 'params' TEXT, 'actif' INTEGER)");
        database.execSQL("CREATE TABLE 'articles_effets_associes' ('id_article_effet_associe' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_article' INTEGER, 'id_article_effet' INTEGER, 'contexte' TEXT, 'declenchement' TEXT)");
        database.execSQL("CREATE TABLE 'articles_effets_errors' ('id_article_effet_error' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_article_effet' INTEGER, 'date' TEXT, 'message' TEXT)");
        database.execSQL("CREATE TABLE 'vente_effets' ('id_vente_effet' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_vente' INTEGER, 'id_article_effet' INTEGER, 'id_vente_contenu' INTEGER, 'declenchement' TEXT, 'params' TEXT, 'statut' TEXT, 'details_statut' TEXT)");
    }

    /**
     * Ajout d'une table des motifs d'abandon pour les ventes
     * et du motif d'abandon sur les ventes.
     */
    private void venteAbandon() {
        // Creates the abandon reason table, then links sales to a reason through a new column that
        // stays NULL on existing sales.
        database.execSQL("CREATE TABLE 'ventes_motifs_abandon' ('id_vente_motif_abandon' INTEGER PRIMARY KEY AUTOINCREMENT, 'uuid_lm' TEXT, 'lib' TEXT, 'systeme' INTEGER, 'actif' INTEGER)");

        database.execSQL("ALTER TABLE 'ventes' ADD COLUMN 'id_vente_motif_abandon' INTEGER");
    }

    /**
     * Ajout d'une table des actions utilisateurs!
     */
    private void userActions() {
        // Column names use backticks while the table name uses single quotes; SQLite accepts both
        // forms as identifiers here.
        String requete = "CREATE TABLE 'user_actions' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, " + "`vendeur` TEXT,`date` TEXT,`action` TEXT,`params` TEXT)";

        database.execSQL(requete);
    }

    /**
     * Version 2
     */
    protected void migration2() {
        // Four separate changes: stock flags become numbers, and new columns go on
        // caisse_mouvements, caisse_controles and commandes.
        updateGestionStock();
        updateTableCaisseMouvs();
        updateTableCaisseControles();
        addSignatureValidation();
        database.setVersion(VERSION_2);
    }

    /**
     * Conversion de gestion_stock des articles de 'false'/'true' en 0/1.
     */
    private void updateGestionStock() {
        // Text flags become integers, 'false' to 0 and 'true' to 1. Any other value is left as it
        // is.
        database.execSQL("UPDATE articles SET gestion_stock = 0 WHERE gestion_stock = 'false'");
        database.execSQL("UPDATE articles SET gestion_stock = 1 WHERE gestion_stock = 'true'");
    }

    /**
     * Ajout du montant en devise et du taux de conversion sur les mouvements de caisse.
     */
    private void updateTableCaisseMouvs() {
        // Direct ALTERs that add an amount in currency and a conversion rate, both REAL with no
        // default.
        database.execSQL("ALTER TABLE caisse_mouvements ADD COLUMN montant_devise REAL");
        database.execSQL("ALTER TABLE caisse_mouvements ADD COLUMN taux_conversion  REAL");
    }

    /**
     * Ajout de la devise et du taux de conversion sur les contrôles de caisse. <br>
     */
    private void updateTableCaisseControles() {
        // Direct ALTERs that add a currency id and a conversion rate to cash controls.
        database.execSQL("ALTER TABLE caisse_controles ADD COLUMN id_devise INTEGER");
        database.execSQL("ALTER TABLE caisse_controles ADD COLUMN taux_conversion REAL");
    }

    /**
     * Ajout de la signature de validation sur une commande.
     */
    private void addSignatureValidation() {
        // A direct ALTER for the validation signature on orders; existing orders hold NULL.
        database.execSQL("ALTER TABLE commandes ADD COLUMN signature_validation TEXT");
    }

    /**
     * Ajoute la colonne column_name à la table table_name.
     * La modification n'est effective que si la colonnes n'existe pas déjà.
     */
    protected void addColumnIfNotExists(String table_name, String column_name, String column_type, String def_value) {
        // Uses the shared connection that migrate assigned, then defers to the static variant.
        addColumnIfNotExists(database, table_name, column_name, column_type, def_value);
    }

    /**
     * Ajoute la colonne column_name à la table table_name.
     * La modification n'est effective que si la colonnes n'existe pas déjà.
     */
    public static void addColumnIfNotExists(SQLiteDatabase database, String table_name, String column_name, String column_type, String def_value) {
        // Returns without touching the table when the column already exists. This is what lets
        // batched steps call it again on later passes.
        if (QueryExecutor.tableHasColumn(database, table_name, column_name)) {
            return;
        }
        try {
            // A null, empty or blank default becomes '' so that the DEFAULT clause is never empty.
            // For example, ("archives_nf", "poids", "TEXT", "") produces ALTER TABLE archives_nf
            // ADD COLUMN poids TEXT DEFAULT ''.
            if (StringUtils.isBlank(def_value)) {
                def_value = "''";
            }
            // The names, the type and the default are joined into the SQL text as given, so
            // def_value must already be a valid SQL default such as "1" or "''". Rows that already
            // exist take this default.
            database.execSQL("ALTER TABLE " + table_name + " ADD COLUMN " + column_name + " " + column_type + " DEFAULT " + def_value);
        } catch (Exception e) {
            // A failed ALTER is logged and not rethrown. The calling step goes on, and the pass
            // can still commit without the column.
            Log_Dev.sql.e(DBMigrationManager.class, "addColumnIfNotExists", table_name + " - " + column_name + " - " + column_type + " - " + def_value);
            e.printStackTrace();
        }
    }

    /**
     * Ajoute la colonne column_name à la table table_name.
     * La modification n'est effective que si la colonnes n'existe pas déjà.
     */
    protected void addColumnIfNotExists(String table_name, String column_name, String column_type) {
        // Uses the shared connection, then defers to the static variant without a default.
        addColumnIfNotExists(database, table_name, column_name, column_type);
    }

    /**
     * Ajoute la colonne column_name à la table table_name.
     * La modification n'est effective que si la colonnes n'existe pas déjà.
     */
    public static void addColumnIfNotExists(SQLiteDatabase database, String table_name, String column_name, String column_type) {
        // Same check as the variant with a default, but this ALTER has no DEFAULT clause, so
        // existing rows hold NULL in the new column.
        if (QueryExecutor.tableHasColumn(database, table_name, column_name)) {
            return;
        }
        try {
            database.execSQL("ALTER TABLE " + table_name + " ADD COLUMN " + column_name + " " + column_type);
        } catch (Exception e) {
            // As in the other variant, a failure is logged and not rethrown, so the calling step
            // keeps going.
            e.printStackTrace();
            Log_Dev.sql.e(DBMigrationManager.class, "addColumnIfNotExists", e.getMessage());
        }
    }

    /**
     * Ajoute la contrainte d'unicité sur les couples params
     */
    protected void addUniqueCoupleConstraint(String table_name, String key_column_1, String key_column_2) {
        // Keeps the lowest rowid for each pair, then builds the unique index. For am_ventes the
        // index is named unik_couple_index_id_venteid_am_effet, with the two column names joined
        // directly. There is no IF NOT EXISTS, so calling this twice with the same columns throws.
        String delete = "DELETE FROM " + table_name + " WHERE rowid NOT IN" + " (SELECT min(rowid) " + "FROM " + table_name + " GROUP BY " + key_column_1 + ", " + key_column_2 + " )";
        database.execSQL(delete);
        String index = "CREATE UNIQUE INDEX unik_couple_index_" + key_column_1 + key_column_2 + " ON " + table_name + "(" + key_column_1 + ", " + key_column_2 + ")";
        database.execSQL(index);
    }

    /**
     * Vérifie la présence d'une colonne dans une table.
     */
    private boolean checkColumnExist(String table_name, String columns_name) {
        // Wraps QueryExecutor.tableHasColumn on the shared connection, like the helpers that add
        // columns.
        return QueryExecutor.tableHasColumn(database, table_name, columns_name);
    }

    /**
     * Vérifie la présence d'une table dans la base.
     */
    protected boolean checkTableExist(String table_name) {
        // Wraps QueryExecutor.checkIfTableExist on the shared connection; the guarded CREATE TABLE
        // steps depend on it.
        return QueryExecutor.checkIfTableExist(database, table_name);
    }

    /**
     * Ne fait rien par défaut ; les sous-classes peuvent la redéfinir.
     */
    protected void changeTableZonePrepa() {
    }
}
