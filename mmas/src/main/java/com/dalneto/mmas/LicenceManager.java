package com.dalneto.mmas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaSession;
import org.obsara.servlet.SystemConfig;

/**
 * Licence gate of the components. Loads the licence files (*.lic) of MM-INF/licences once, in name
 * order, and answers whether a unit is licensed. A licence grants its quantity of sessions at a
 * time; a session keeps its usage until it ends or stays idle for 5 minutes (UsedLicences).
 */
public class LicenceManager {
    public static final String LICENCE_FOLDER = "licences";
    public static final String LICENCE_EXTENSION = ".lic";

    private static LicenceManager Instance = null;

    /**
     * parserFor takes the first parser whose canParse accepts the file's version.
     */
    private LicFileParser[] parsers = new LicFileParser[] { new TextLicFileParser() };
    private UnitLicences licences = new UnitLicences();
    private UsedLicences usages = new UsedLicences();
    // ids of the units that got a licence
    private TreeSet unitIds = new TreeSet();

    private LicenceManager() {
    }

    public static synchronized LicenceManager getInstance() {
        if(Instance == null) {
            // set first: UnitLicences reaches the usages through getInstance() while loading
            Instance = new LicenceManager();
            // Without a home folder no licences load, and every check fails.
            File home = SystemConfig.mmHomeFile();
            if(home != null) Instance.loadLicences(new File(home, LICENCE_FOLDER));
        }
        return Instance;
    }

    /**
     * A null request (or one without a session) asks whether the unit is licensed at all; otherwise
     * the session of the request takes one of the unit's licences unless all are in use by others.
     */
    public boolean isLicenceValid(String unitId, ObsaRaRequest request) {
        return isLicenceValid(licences.getUnitLicence(unitId), sessionId(request));
    }

    protected boolean isLicenceValid(UnitLicence licence, String sessionId) {
        // A quantity of zero or less counts as unlicensed.
        if(licence == null || licence.getQuantity() <= 0) return false;
        // With no session only existence is checked, and no usage is taken.
        if(sessionId == null) return true;

        UsedLicence used = usages.getUsedLicence(licence.getUnitId());
        // Locking the unit's usage makes the count check and the add atomic, so two sessions
        // cannot both take the last licence.
        synchronized(used) {
            // A session that already holds a licence only refreshes it. With quantity 2 held by A
            // and B, A again gets true and C gets false.
            if(used.touchSession(sessionId)) return true;
            if(used.sessionCount() >= licence.getQuantity()) return false;
            used.addSession(sessionId);
            return true;
        }
    }

    public UsedLicences for_() {
        return usages;
    }

    /**
     * Licence information: the licensed units with their quantities, "unitId=quantity" separated by
     * commas; empty when nothing is licensed.
     */
    public String if_() {
        StringBuffer buf = new StringBuffer();
        // Locked because add() can change unitIds during iteration; units with no licence left are
        // skipped.
        synchronized(unitIds) {
            Iterator itr = unitIds.iterator();
            while(itr.hasNext()) {
                String unitId = (String) itr.next();
                UnitLicence licence = licences.getUnitLicence(unitId);
                if(licence == null) continue;
                if(buf.length() > 0) buf.append(',');
                buf.append(unitId + "=" + licence.getQuantity());
            }
        }
        return buf.toString();
    }

    // =========================== implementation methods ===================================

    protected void loadLicences(File folder) {
        // listFiles gives null for a missing or unreadable folder, and then nothing loads.
        File[] files = folder.listFiles();
        if(files == null) return;
        // Sorting by path makes the load order, and so the merge order, the same on every run.
        Arrays.sort(files);
        for(int i=0; i < files.length; i++) {
            File file = files[i];
            if(!file.isFile() || !file.getName().endsWith(LICENCE_EXTENSION)) continue;
            LicFileParser parser = parserFor(readVersion(file));
            // A file whose version is missing or unknown is skipped as a whole.
            if(parser == null) continue;
            LicenceBundle bundle = parser.parse(file);
            if(bundle != null) add(bundle);
        }
    }

    // drops the licences whose serial Utils.isValid refuses, then adds the rest
    private synchronized void add(LicenceBundle bundle) {
        // Runs backwards so each removal leaves the indices still to check unchanged.
        for(int i=bundle.licenceCount() - 1; i >= 0; i--) {
            if(!isValidSerial(bundle.getSerial(i))) bundle.removeLicence(i);
        }
        licences.add(bundle);
        // Unit ids come only from the licences that survived the serial check.
        synchronized(unitIds) {
            for(int i=0; i < bundle.licenceCount(); i++)
                unitIds.add(bundle.getLicence(i).getUnitId());
        }
    }

    private boolean isValidSerial(String serial) {
        try {
            return Utils.isValid(serial);
        }
        catch(Exception e) {
            return false;
        }
    }

    private LicFileParser parserFor(String version) {
        if(version == null) return null;
        for(int i=0; i < parsers.length; i++) {
            if(parsers[i].canParse(version)) return parsers[i];
        }
        return null;
    }

    // the first line that is neither blank nor a # comment reads "version <version>"
    private String readVersion(File file) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while((line = in.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line);
                if(!tokens.hasMoreTokens()) continue;
                String key = tokens.nextToken();
                if(key.startsWith("#")) continue;
                // "version" without a value, or any other first key, gives null.
                if(key.equals("version") && tokens.hasMoreTokens()) return tokens.nextToken();
                return null;
            }
            return null;
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(in != null) in.close();
            }
            catch(IOException e) {
            }
        }
    }

    private String sessionId(ObsaRaRequest request) {
        if(request == null) return null;
        // The HTTP session's id takes precedence over the MM session's.
        HttpSession session = request.getSession();
        if(session != null) return session.getId();
        ObsaRaSession mmsession = request.getMMSession();
        if(mmsession != null) return mmsession.getId();
        return null;
    }
}
