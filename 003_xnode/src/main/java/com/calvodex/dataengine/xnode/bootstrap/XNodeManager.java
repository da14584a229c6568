/*
 * Runs the XNode process lifecycle through one singleton. bootstrap records the start type, builds
 * the instance and starts a non-daemon keep-alive thread; that thread's run performs startup and
 * then blocks on a latch. Startup logs banners and system properties and initializes Environment,
 * then creates and starts the database, data repository, scheduler and transport services in that
 * order. Shutdown, the JVM hook or a failed start all reach doStop, which stops and closes the
 * services in reverse order and then releases the latch so the keep-alive thread can end.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import com.calvodex.dataengine.commons.utils.ConsoleOut;
import com.calvodex.dataengine.commons.utils.DEService;
import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.commons.utils.LogsUtil;
import com.calvodex.dataengine.xnode.Version;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportService;
import com.calvodex.dataengine.xnode.database.DBService;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryService;
import com.calvodex.dataengine.xnode.scheduler.SchedulerService;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;

public class XNodeManager implements Runnable{
    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * Assigned only by bootstrap; getHealth, shutdown and rescheduleScheduler dereference it, so
     * bootstrap must have run before any of them.
     */
    private static volatile XNodeManager de_instance;
    /**
     * Set only by shutdown(); the JVM hook path calls doStop directly and leaves this false.
     */
    private static boolean shutdownInitialized = false;

    /**
     * Starts RED, becomes GREEN only when all four services start, and is set back to RED if
     * doStart throws; stopping does not change it.
     */
    private HealthState health = HealthState.RED;

    /**
     * Holds the keep-alive thread inside run until doStop counts it down; a CountDownLatch cannot
     * be reset, so later countDown calls have no further effect.
     */
    private final CountDownLatch keepAliveLatch = new CountDownLatch(1);
    private final Thread keepAliveThread;

    private DEService transportService = null;
    private DEService dataRepositoryService = null;
    private DEService databaseService = null;
    private DEService schedulerService = null;

    private XNodeManager() {
        // Redirected first so that anything printed to System.out or System.err from here on goes
        // to the XNode logger.
        initSystemLogger();

        keepAliveThread = new Thread(this, "dataengine[keepAlive/" + Version.LATEST.toMinString() + "]");
        // Non-daemon so the JVM stays alive while run waits on the latch, even after the thread
        // that called bootstrap returns.
        keepAliveThread.setDaemon(false);
    }

    public static void bootstrap(DataEngineXNode.StartType startType) throws Exception {
        // Stored as the ordinal so doStart can compare it against CMD.ordinal().
        Environment.XNODE_START_TYPE.set(startType.ordinal());
        de_instance = new XNodeManager();
        // Only launches the keep-alive thread, so bootstrap returns before startup finishes and
        // startup exceptions never reach its caller.
        de_instance.start();
    }

    public static void shutdown() throws Exception {
        shutdownInitialized = true;
        de_instance.stop();
    }

    public static boolean isShutdownInitialized() {
        return shutdownInitialized;
    }

    public static HealthState getHealth() {
        return de_instance.health;
    }

    /**
     * Every line is right-aligned in a field of lineLen = 110, and the 80-char lines gain 30
     * leading spaces. For "DataEngine-XNode" (16 chars), each divider side gets (80-2-16)/2 = 31
     * chars, so the middle line is 31+31+16+31+1 = 110 and lines up with the box edges.
     */
    public static String getBanner(String msg) {
        char bannerChar = '*';
        String leftDivider = "----------|| ";
        String rightDivider = " ||----------";
        int bannerLen = 80;
        int leftPadding = 30;
        int lineLen = leftPadding + bannerLen;
        int msgLen = msg.length();
        int divLeftLen = leftDivider.length();
        int dividerLeftSpaceLen = (bannerLen - 2 - msgLen) / 2;
        int dividerRightSpaceLen = bannerLen - 2 - msgLen - dividerLeftSpaceLen;

        return String.format("\n\n\n\n\n%" + lineLen + "s\n%" + lineLen + "s\n%" + lineLen + "s\n%" + lineLen + "s\n%" + lineLen + "s\n\n",
                StringUtils.rightPad("", bannerLen, bannerChar),
                StringUtils.rightPad(bannerChar + "", bannerLen - 1, ' ') + bannerChar,
                StringUtils.leftPad(bannerChar + "", leftPadding + 1, ' ') + StringUtils.leftPad(leftDivider, dividerLeftSpaceLen , ' ') + msg + StringUtils.rightPad(rightDivider, dividerRightSpaceLen, ' ') + bannerChar,
                StringUtils.rightPad(bannerChar + "", bannerLen - 1, ' ') + bannerChar,
                StringUtils.rightPad("", bannerLen, bannerChar)
        );
    }

    private void start() throws Exception {
        keepAliveThread.start();
    }

    private void stop() throws Exception {
        doStop();
    }

    private void doStart() throws Exception {
        boolean status = false;
        try {
            printLogBanner();
            printSystemProperties();
            LOGGER.info("BOOTSTRAPING DataEngine-XNode...");
            LOGGER.info("Version : " + Version.LATEST);

            Environment.initialize();

            if(Environment.XNODE_START_TYPE.value() == DataEngineXNode.StartType.CMD.ordinal()) {
                addShutdownHook();
            }

            initBootstrapServices();
            status = startBootstrapServices();
            // If any service fails to start, health stays RED, but startup still logs STARTED and
            // does not throw.
            if (status) {
                health = HealthState.GREEN;
            }
            LOGGER.info("STARTED DataEngine-XNode!");
            LOGGER.info("Going to check JAVA_PID dump file...");
            LogsUtil.checkAndDeleteJavaPID(Environment.XNODE_LOGS_DIR.value(), Environment.XNODE_LOGS_JAVA_PID_COUNT.value());
			ConsoleOut.println("\nSTARTED DataEngine-XNode!");
            LOGGER.info("-----------------------------------------------------------------");
        }
        catch(Throwable e) {
            // Health is reset and the error rethrown so that run's handler stops whatever had
            // started.
            LOGGER.info("EXCEPTION while bootstraping XNode! Error : " + e);
            health = HealthState.RED;
            throw e;
        }
    }

    /**
     * Can be entered from shutdown(), the shutdown hook and run's failure path. Any Throwable is
     * only logged, so the latch is still released.
     */
    private void doStop(){
        LOGGER.info("Going to SHUTDOWN DataEngine-XNode...");
        try {
            stopBootstrapServices();
            boolean isClosed = closeBootstrapServices();
            // No timeout: a service that never reports closed keeps this loop polling every 300
            // ms.
            while (!isClosed) {
                LOGGER.info("DataEngine-XNode NOT SHUTDOWN, waiting for 300ms");
                Thread.sleep(300);
                isClosed = closeBootstrapServices();
            }
        }
        catch(Throwable e) {
            e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
        }
        LOGGER.info("DataEngine-XNode SHUTDOWN!!");
        keepAliveLatch.countDown();
    }

    /**
     * Only creates the services; the start and stop order is fixed by startBootstrapServices and
     * stopBootstrapServices.
     */
    private void initBootstrapServices() {
        dataRepositoryService = new DataRepositoryService();
        transportService = new TransportService();
        databaseService = new DBService();
        schedulerService = new SchedulerService();
    }

    /**
     * Each start is tried only if every earlier one succeeded. For example, if the data repository
     * start returns false, the scheduler and transport are never started, yet their console lines
     * still print FAILED.
     */
    private boolean startBootstrapServices() throws Exception {
        boolean status = true;
        status = databaseService.start();
        consoleStatusPrint("Database Service", "START", status);
        if(status){
            status = dataRepositoryService.start();
        }
        consoleStatusPrint("DataRepository Service", "START", status);
        if(status){
            status = schedulerService.start();
        }
        consoleStatusPrint("Scheduler Service", "START", status);
        if(status){
            status = transportService.start();
        }
        consoleStatusPrint("Transport Service", "START", status);
        return status;
    }

    /**
     * doStop ignores this result. The null checks let it run after startup failed before
     * initBootstrapServices, for instance inside Environment.initialize.
     */
    private boolean stopBootstrapServices() throws Exception {
        boolean status = true;
        // The first result is assigned and the rest are AND'ed, so the method returns true only if
        // every service reports true.
        if(transportService != null)
            status = transportService.stop();
        if(schedulerService != null)
            status &= schedulerService.stop();

        if(dataRepositoryService != null)
            status &= dataRepositoryService.stop();

        if(databaseService != null)
            status &= databaseService.stop();
        return status;
    }

    /**
     * The status is cumulative, so each console line shows the AND of all results so far, not that
     * service's own result, and doStop retries until every service has closed.
     */
    private boolean closeBootstrapServices() throws Exception {
        boolean status = true;
        if(transportService != null)
            status = transportService.close();
        consoleStatusPrint("Transport Service", "STOP", status);

        if(schedulerService != null)
            status &= schedulerService.close();
        consoleStatusPrint("Scheduler Service", "STOP", status);

        if(dataRepositoryService != null)
            status &= dataRepositoryService.close();
        consoleStatusPrint("DataRepository Service", "STOP", status);

        if(databaseService != null)
            status &= databaseService.close();
        consoleStatusPrint("Database Service", "STOP", status);

        return status;
    }

    /**
     * The hook's thread calls doStop directly, so services are stopped and closed on JVM exit as
     * well.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                doStop();
            }
        });
    }

    private void initSystemLogger(){
        // Both streams autoflush, so stack traces printed to them reach the log without delay.
        System.setOut(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
        System.setErr(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
    }

    private void printLogBanner(){
        LOGGER.info(getBanner("DataEngine-XNode"));
        LogManager.getLogger("NetTrace").info(getBanner("DataEngine-XNode-NET"));
        LogManager.getLogger("org.quartz").info(getBanner("DataEngine-XNode-Scheduler"));
    }

    private void consoleStatusPrint(String msg, String action, boolean status) {
        consoleStatusPrint(msg, action, status ? "SUCCESS" : "FAILED");
    }

    private void consoleStatusPrint(String msg, String action, String status) {
        // Pads to 50 with dots; "Database Service " (17 chars) gets 33 dots, then " [ START ->
        // SUCCESS ] ".
        String printMsg = StringUtils.rightPad(msg + " ", 50, '.') + " [ " + action + " -> " + status + " ] ";
        LOGGER.info(printMsg);
        ConsoleOut.print("\n" + printMsg);
    }

    private void printSystemProperties(){
        StringBuilder sb = new StringBuilder();
        Properties properties = System.getProperties();
        // System.getProperties returns the JVM's live properties, so these three keys are removed
        // for the rest of the process, not just from this printout.
        properties.remove("wrapper.key");
        properties.remove("wrapper.java.pid");
        properties.remove("wrapper.jvmid");
        Enumeration<Object> enumeration = properties.keys();
        sb.append(String.format("\n\n%48s\n%48s\n", "System Properties", "-----------------"));
        // Each key is read from the enumeration and its value is looked up again with
        // System.getProperty.
        for (int i = 0; i < properties.size(); i++){
            Object obj = enumeration.nextElement();
            sb.append(String.format("%40s : %s\n", obj, System.getProperty(obj.toString())));
        }
        sb.append("\n\n");
        LOGGER.info(sb.toString());
    }

    @Override
    public void run() {
        try {
            doStart();
            // Blocks here until doStop releases the latch, which keeps this non-daemon thread, and
            // so the JVM, running.
            keepAliveLatch.await();
        } catch (Throwable e) {
            e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
            doStop();
            // Rethrowing ends the keep-alive thread after services were stopped and the latch
            // released.
            throw new RuntimeException("Unable to start DataEngineManager!! " + e);
        }
    }

    public static boolean rescheduleScheduler(String cronExpression) {
        // schedulerService is null until initBootstrapServices has run inside doStart, so this
        // call needs startup to have got that far.
        return ((SchedulerService)de_instance.schedulerService).reschedule(cronExpression);
    }
}
