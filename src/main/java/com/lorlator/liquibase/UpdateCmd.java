/*
 * Runs a Liquibase update described by command-line arguments against a JDBC database, optionally
 * writing the executed SQL to an output file. The caller must fill the settings first, through
 * parseArgs or the setters, and then call execute. execute opens a connection, and
 * getDatabaseConnection may wrap it to report an overridden version. prepreLiquibase then builds a
 * Liquibase with the snapshot-cache listener and, optionally, the remarks stripper. Finally a
 * logging executor is installed as the "jdbc" executor for the update and cleared afterwards.
 */
package com.lorlator.liquibase;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.resource.FileSystemResourceAccessor;

public class UpdateCmd extends Cmd {
    static final String USAGE = "jdbcUrl jdbcUsername jdbcPassword changesetXml outputFile context [skipRemarks] [overrideMajorVersion] [overrideMinorVersion]";
    /**
     * A value of -1 means no override, but only the minor version is tested to decide whether the
     * override applies.
     */
    private int overrideMinorVersion = -1;
    private int overrideMajorVersion = -1;
    private boolean skipRemarks;
    private String context;

    public static void main(String args[]) throws SQLException, LiquibaseException, IOException {
        System.exit(mainNoExit(args));
    }

    static int mainNoExit(String args[]) throws SQLException, LiquibaseException, IOException {
        UpdateCmd cmd = new UpdateCmd();
        cmd.parseArgs(args);
        return cmd.execute();
    }

    @Override
    void parseArgs(String[] args) {
        // Only 6, 7 or 9 arguments are accepted, because the two version overrides come as a pair.
        // With 8 arguments, args[8] would not exist.
        if (args.length < 6 || args.length == 8 || args.length > 9)
            throw new IllegalArgumentException(USAGE);
        setJdbcUrl(args[0]);
        setJdbcUserName(args[1]);
        setJdbcPassword(args[2]);
        setChangeSetXml(Paths.get(args[3]));
        // The literal word "null" stands for no output file rather than a file of that name.
        setOutputFile("null".equals(args[4]) ? null : Paths.get(args[4]));
        setContext(args[5]);
        // Any seventh argument other than exactly "skipRemarks" leaves remark stripping off.
        if (args.length > 6)
            setSkipRemarks("skipRemarks".equals(args[6]));
        // Since 8 is rejected above, reaching this branch means 9 arguments, so both version
        // values are present.
        if (args.length > 7) {
            setOverrideMajorVersion(Integer.parseInt(args[7], 10));
            setOverrideMinorVersion(Integer.parseInt(args[8], 10));
        }
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    public void setOverrideMinorVersion(int minorVersion) {
        overrideMinorVersion = minorVersion;
    }

    public void setOverrideMajorVersion(int majorVersion) {
        overrideMajorVersion = majorVersion;
    }


    public int getOverrideMinorVersion() {
        return overrideMinorVersion;
    }


    public int getOverrideMajorVersion() {
        return overrideMajorVersion;
    }


    public void setSkipRemarks(boolean skip) {
        this.skipRemarks = skip;
    }

    public boolean isSkipRemarks() {
        return skipRemarks;
    }

    protected Liquibase prepreLiquibase(Database database) {
        // This sets a JVM-wide system property, so it also affects any other Liquibase work in the
        // same process.
        System.setProperty("liquibase.secureParsing", "false");

        // The changelog path needs at least two parent directories; otherwise getParent returns
        // null and the next line throws.
        Path theSameFolder = changesetXml.getParent();
        Path theParentFolder = theSameFolder.getParent();
        // Resources are resolved from the changelog's grandparent folder. For example, for
        // db/changes/main.xml the root is db.
        FileSystemResourceAccessor resourceAccessor = new FileSystemResourceAccessor(new File[] { theParentFolder.toFile() });
        String changeLogFile = changesetXml.toString();
        Liquibase liquibase = new Liquibase(changeLogFile, resourceAccessor, database );

        // This exposes the JDBC user name to the changelog as the parameter ora_dbuser.
        liquibase.setChangeLogParameter("ora_dbuser", jdbcUserName);

        MultiChangeExecListener listener = new MultiChangeExecListener();
        listener.add(new SnapshotCacheListener(database));
        if ( skipRemarks)
            listener.add( new RemarksStriper());
        liquibase.setChangeExecListener(listener);

        forceCRLFforOutputFile();

        return liquibase;
    }

    @Override
    DatabaseConnection getDatabaseConnection(Connection con) throws DatabaseException {
        // The override applies only when the minor version is non-negative, and the major version
        // is passed on as is, even if it is still -1.
        if (overrideMinorVersion >= 0) {
            ConnectionWithVersionOverride overrider = new ConnectionWithVersionOverride(con);
            overrider.setOverrideMajorVersion(overrideMajorVersion);
            overrider.setOverrideMinorVersion(overrideMinorVersion);
            return overrider;
        } else
            return super.getDatabaseConnection(con);
    }

    @Override
    public int execute() throws SQLException, LiquibaseException, IOException {
        // The connection is closed when the update finishes or throws, and 0 is returned only on
        // success.
        try (Connection con = getJdbcConnection()) {
            execute(con);
        }
        return 0;
    }



    public void execute(Connection con) throws SQLException, LiquibaseException, IOException {
        Database database = getDatabase(con);
        Liquibase liquibase = prepreLiquibase(database);
        Contexts contexts = new Contexts(context);
        LabelExpression any = new LabelExpression();

		// The writer is closed before database.close, so all output is finished first.
		try(Writer outputWriter = getOutputWriter()) {
            try {
                LoggingJdbcExector loggingJdbcExector = new LoggingJdbcExector(outputWriter, database);
                loggingJdbcExector.setEnableLogging(true);
                loggingJdbcExector.setUpdateDatabase(true);
                loggingJdbcExector.printFileHeader();

                // Registering the executor routes every statement of this update through the
                // logging executor, which both logs it and runs it against the database.
                Scope.getCurrentScope()
                        .getSingleton(ExecutorService.class)
                        .setExecutor("jdbc", database, loggingJdbcExector);
                liquibase.update(contexts, any);

            } finally {
                // Clearing in finally keeps later work in the same scope from reusing an executor
                // whose writer is about to be closed.
                Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", database);
            }
        }
        // This is reached only when the update and the writer close succeed without throwing.
        database.close();
    }



}
