// Stand-in for the app's server: the state it keeps and the answer to each query.
package ccsserver;

import ccsserver.StubServer.Image;
import ccsserver.StubServer.Request;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Server state (drivers' trips, timesheets, devices, uploads) and the query handlers. */
final class Queries {
    interface Handler {
        void handle(Request r, Reply out) throws Fail;
    }

    /** A refused request: answered with Status=ERROR and this message. */
    static final class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    /** A driver's trip as the server has it now. */
    static final class Trip {
        final Map<String, String> f;
        final List<Map<String, String>> stops = new ArrayList<>(), items = new ArrayList<>(), flows = new ArrayList<>();
        long started, finished;
        int version;

        Trip(Map<String, String> f) {
            this.f = f;
        }
    }

    static final String LOGIN_FAILED = "Login failed. Please check your driver number";
    static final Pattern EVENT = Pattern.compile("<EventData\\b[^>]*>");
    /** Queries whose postxml is not a timesheet event (or that store it themselves). */
    private static final Set<String> NOT_EVENTS = Set.of("lgn", "submittimesheet", "updatetimesheetevent", "updateinspection");
    private static final long DAY = 86400000L;

    final Data data;
    final List<Image> images = new ArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Trip> trips = new HashMap<>();            // driver -> trip
    private final Set<String> activated = new HashSet<>();              // devices registered by activation
    private final Map<String, String> signedIn = new HashMap<>();       // device -> driver
    private final Map<String, Integer> fetched = new HashMap<>();       // device -> trip version last sent to it
    private final Map<String, String> openSheet = new HashMap<>();      // driver -> open timesheet
    private final Map<String, String> sheetDriver = new HashMap<>();    // timesheet -> driver
    private final Map<String, Map<String, String>> sheets = new HashMap<>(); // timesheet -> event id -> EventData
    private int seq = 5000;
    final Set<String> diagnose = new HashSet<>();                      // drivers whose device the office asked for a diagnostic

    Queries(Data data) {
        this.data = data;
        for (Map<String, String> d : data.of("DRIVER")) {
            Trip t = newTrip(d.get("DriverNumber"));
            if (t != null)
                trips.put(d.get("DriverNumber"), t);
        }
        on("authentication", this::authentication);
        on("activation", this::activation);
        on("lgn", this::lgn);
        on("LGT", (r, out) -> signedIn.remove(device(r)));
        on("gettrip", this::gettrip);
        on("START", (r, out) -> {
            Trip t = trip(r);
            if (t.started == 0)
                t.started = System.currentTimeMillis();
        });
        on("LOD1", (r, out) -> setStatus(r, "INPROGRESS"));
        on("LOD0", (r, out) -> setStatus(r, "COMPLETE"));
        on("adhocstop", this::adhoc);
        on("DROPTR", (r, out) -> {
            Trip t = trip(r);
            if (r.param("Trailer").equalsIgnoreCase(t.f.get("TrailerNumber")))
                setTrailer(t, "");
        });
        on("HOOKTR", (r, out) -> setTrailer(trip(r), r.param("Trailer")));
        on("SWITCHP", (r, out) -> {
            Trip t = trip(r);
            if (!r.param("nTractor").equalsIgnoreCase(t.f.get("TractorNumber")))
                t.f.put("TractorLicense", "");
            t.f.put("TractorNumber", r.param("nTractor"));
        });
        on("Finish", (r, out) -> {
            trip(r).finished = System.currentTimeMillis();
            openSheet.remove(r.param("driver"));
        });
        on("getaccounts", this::accounts);
        on("getLocationsNearFix", this::locationsNearFix);
        on("RLU", this::rlu);
        on("GetTimesheet", this::getTimesheet);
        on("updatetimesheetevent", this::updateEvent);
        on("submittimesheet", (r, out) -> openSheet.values().remove(r.param("TimesheetID")));
        on("getdamagereason", (r, out) -> data.of("DAMAGECODE").forEach(b -> out.rec("DAMAGECODE", b)));
        on("getdeliverymanualreasoncode", (r, out) -> data.of("REASONCODE").forEach(b -> out.rec("DeliveryManualReasonCode", b)));
        on("deliveryitemscanned", (r, out) -> tripByNumber(r.param("tripnum")));
        on("wf_droptrailer", (r, out) -> setTrailer(tripByNumber(r.param("tripnum")), ""));
        on("damagecommodity", (r, out) -> keepImage(r, tripByNumber(r.param("tripnum")).f.get("TripNumber") + "/"
                + r.param("prolegNumber") + "/" + r.param("itembarcode"), true));
        on("podsubmit", this::pod);
        on("submittimesheetimage", (r, out) -> keepImage(r, r.param("driver") + "/" + r.param("tripdate"), true));
        on("photo", (r, out) -> keepImage(r, r.param("driver") + "/" + r.param("TripNumber"), false));
        on("GetDriverMetric", (r, out) -> {
            List<Map<String, String>> m = data.ofDriver("METRIC", r.param("driver"));
            if (m.isEmpty())
                out.rec("DRIVERMETRIX", "PercentIdle", "-1", "Avg90IdlePerc", "-1");
            else
                out.rec("DRIVERMETRIX", m.get(0));
        });
        on("GetComlist", this::comlist);
        on("ReadComFile", this::readComFile);
        new Vir(this);
    }

    void on(String query, Handler h) {
        handlers.put(query.toLowerCase(), h);
    }

    String id() {
        return Integer.toString(++seq);
    }

    /** The whole reply to a request: SYS first, then what its handler wrote; unknown queries get SYS OK. */
    String answer(Request r) {
        String q = r.query.toLowerCase();
        Reply out = new Reply();
        try {
            Handler h = handlers.get(q);
            if (h != null)
                h.handle(r, out);
        } catch (Fail f) {
            return new Reply().rec("SYS", "Status", "ERROR", "Message", f.getMessage()).text();
        }
        if (!r.param("TimesheetID").isEmpty() && !NOT_EVENTS.contains(q))
            storeEvents(r.param("TimesheetID"), r.xml);
        // a tracker request (it carries pin) takes the office's diagnostic request once
        boolean diagnostic = !r.param("pin").isEmpty() && diagnose.remove(r.param("driver"));
        return new Reply().rec("SYS", "Status", "OK", "TripChanged", tripChanged(r) ? "Y" : "",
                "Diagnostic", diagnostic ? "Y" : "").text() + out.text();
    }

    /** Tracker requests (they carry pin) learn whether the driver's trip changed since that device fetched it. */
    private boolean tripChanged(Request r) {
        String pin = r.param("pin");
        if (pin.isEmpty())
            return false;
        Trip t = trips.get(r.param("driver").isEmpty() ? signedIn.getOrDefault(pin, "") : r.param("driver"));
        Integer seen = fetched.get(pin);
        return t != null && seen != null && t.version > seen;
    }

    // ---- sign-in

    private static String device(Request r) {
        return r.param("SerialNumber").isEmpty() ? r.param("pin") : r.param("SerialNumber");
    }

    Map<String, String> driver(String number) throws Fail {
        for (Map<String, String> d : data.of("DRIVER"))
            if (d.get("DriverNumber").equalsIgnoreCase(number.trim()))
                return d;
        throw new Fail(LOGIN_FAILED);
    }

    private void authentication(Request r, Reply out) throws Fail {
        Map<String, String> d = driver(r.param("driver"));
        if (!"yes".equalsIgnoreCase(d.get("Registered")) && !activated.contains(device(r)))
            throw new Fail("This device is not registered. Please register it.");
    }

    private void activation(Request r, Reply out) throws Fail {
        String number = r.param("DriverNumber").isEmpty() ? r.param("driver") : r.param("DriverNumber");
        driver(number);
        if (device(r).isEmpty())
            throw new Fail("No device serial number");
        activated.add(device(r));
    }

    private void lgn(Request r, Reply out) throws Fail {
        Map<String, String> d = driver(r.param("driver"));
        String number = d.get("DriverNumber");
        Trip t = trips.get(number);
        if (t != null && t.finished > 0) {   // a new day: the trip starts over
            int version = t.version + 1;
            trips.put(number, t = newTrip(number));
            t.version = version;
        }
        String sheet = openSheet.get(number);
        if (sheet == null) {
            openSheet.put(number, sheet = id());
            sheetDriver.put(sheet, number);
            sheets.put(sheet, new LinkedHashMap<>());
        }
        storeEvents(sheet, r.xml);
        signedIn.put(device(r), number);
        Map<String, String> lgn = new LinkedHashMap<>(d);
        lgn.put("TimesheetID", sheet);
        writeTrip(r, t, lgn, "LGN", out);
        out.rec("TIMEZONE", "StandardName", d.get("StandardName"), "StandardAbbreviation", d.get("StandardAbbreviation"),
                "UnadjustedUTCBiasMinutes", Integer.toString(Integer.parseInt(d.get("DriverTerminalTZoneOffset")) * 60));
    }

    // ---- trip

    private Trip newTrip(String driver) {
        for (Map<String, String> b : data.ofDriver("TRIP", driver)) {
            Trip t = new Trip(new LinkedHashMap<>(b));
            for (Map<String, String> c : data.children(b)) {
                String type = c.get("$type");
                (type.equals("STOP") ? t.stops : type.equals("COMMODITY") ? t.items : t.flows).add(new LinkedHashMap<>(c));
            }
            return t;
        }
        return null;
    }

    /** The sending driver's trip (driver parameter, else TripNumber). */
    Trip trip(Request r) throws Fail {
        Trip t = trips.get(r.param("driver").trim());
        return t != null ? t : tripByNumber(r.param("TripNumber"));
    }

    Trip tripByNumber(String number) throws Fail {
        for (Trip t : trips.values())
            if (t.f.get("TripNumber").equalsIgnoreCase(number))
                return t;
        throw new Fail("Trip not found: " + number);
    }

    /** Writes the trip record (the given fields plus the trip's) and its stops, commodities and work flows. */
    private void writeTrip(Request r, Trip t, Map<String, String> fields, String type, Reply out) {
        if (t == null) {
            fields.put("TripID", "0");
            out.rec(type, fields);
            return;
        }
        fields.putAll(t.f);
        fields.put("SDTime", localSeconds(t.started));
        fields.put("FDTime", localSeconds(t.finished));
        out.rec(type, fields);
        t.stops.forEach(s -> out.rec("STOP", s));
        t.items.forEach(s -> out.rec("COMMODITY", s));
        t.flows.forEach(s -> out.rec("STOPWRKFLOW", s));
        fetched.put(device(r), t.version);
    }

    /** SDTime/FDTime are local-time seconds (TripManager turns them back with DateUtilsEx.toUTCTime). */
    private static String localSeconds(long utc) {
        return utc == 0 ? "0" : Long.toString((utc + TimeZone.getDefault().getOffset(utc)) / 1000);
    }

    private void gettrip(Request r, Reply out) throws Fail {
        Map<String, String> d = driver(r.param("driver"));
        Trip t = trips.get(d.get("DriverNumber"));
        if (t != null)
            writeTrip(r, t, new LinkedHashMap<>(d), "TRIP", out);
    }

    /** LOD1/LOD0: the stop by stopID, else the first unfinished stop of the ProlegNumber sent. */
    private void setStatus(Request r, String status) throws Fail {
        Trip t = trip(r);
        Map<String, String> stop = null;
        for (Map<String, String> s : t.stops)
            if (s.get("StopID").equals(r.param("stopID")))
                stop = s;
        for (Map<String, String> s : t.stops)
            if (stop == null && !r.param("ProlegNumber").isEmpty() && r.param("ProlegNumber").equals(s.get("ProlegNumber"))
                    && !"COMPLETE".equals(s.get("StopStatus")))
                stop = s;
        if (stop == null)
            throw new Fail("Stop not found: " + r.param("stopID"));
        if (status.equals("INPROGRESS") && "COMPLETE".equals(stop.get("StopStatus")))
            throw new Fail("Stop " + stop.get("StopNumber") + " is already complete");
        stop.put("StopStatus", status);
    }

    private static void setTrailer(Trip t, String trailer) {
        if (!trailer.equalsIgnoreCase(t.f.get("TrailerNumber")))
            t.f.put("TrailerLicense", "");
        t.f.put("TrailerNumber", trailer);
    }

    /** AdHocStop (AdHocActivity: one stop in the postxml) and adhocstop (AddStopActivity: pickup and/or delivery). */
    private void adhoc(Request r, Reply out) throws Fail {
        Trip t = trip(r);
        int at = r.xml.indexOf("<AdHocStop>");
        if (at >= 0) {
            Map<String, String> x = Vir.elements(r.xml.substring(at));
            Map<String, String> s = new LinkedHashMap<>();
            s.put("Name", x.getOrDefault("ActionName", "Pickup"));
            s.put("Location Name", x.get("Name"));
            for (String k : new String[] {"StreetAddress", "StreetAddress2", "City", "Province", "PostalCode", "Sequence", "ProbillNumber", "ProlegNumber"})
                s.put(k, x.get(k));
            s.put("Handling Notes", x.get("Notes"));
            addStop(t, s);
        } else {
            String proleg = "AH" + id(), probill = r.field("referencenumber").isEmpty() ? "R" + proleg : r.field("referencenumber");
            int added = 0;
            for (String kind : new String[] {"pickup", "delivery"}) {
                if (r.field(kind + "locationname").isEmpty() && r.field(kind + "address").isEmpty())
                    continue;
                Map<String, String> s = new LinkedHashMap<>();
                s.put("Name", kind.equals("pickup") ? "Pickup" : "Deliver");
                s.put("Location Name", r.field(kind + "locationname"));
                s.put("StreetAddress", r.field(kind + "address"));
                s.put("City", r.field(kind + "city"));
                s.put("Province", r.field(kind + "province"));
                s.put("PostalCode", r.field(kind + "postalcode"));
                s.put("ProbillNumber", probill);
                s.put("ProlegNumber", proleg);
                s.put("Handling Notes", (r.field("customername") + " " + r.field("notes")).trim());
                addStop(t, s);
                added++;
            }
            if (added == 0)
                throw new Fail("Enter a pickup or a delivery address");
        }
        t.version++;
    }

    private void addStop(Trip t, Map<String, String> s) {
        s.put("StopID", "A" + id());
        s.put("StopNumber", Integer.toString(t.stops.size() + 1));
        if (s.get("Sequence") == null || !s.get("Sequence").matches("\\d+"))
            s.put("Sequence", Integer.toString(t.stops.size() + 1));
        s.put("StopStatus", "PENDING");
        t.stops.add(s);
        t.stops.sort(Comparator.comparingInt(x -> Integer.parseInt(x.getOrDefault("Sequence", "0"))));
    }

    private void accounts(Request r, Reply out) {
        String q = r.param("AccountName").toLowerCase();
        for (Map<String, String> a : data.of("ACCOUNT"))
            if (a.get("AccountName").toLowerCase().contains(q))
                out.rec("ACCOUNT", a);
    }

    /** LOCATION blocks, nearest to (lat, lon) first. */
    private List<Map<String, String>> nearest(String lat, String lon) throws Fail {
        double la, lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            throw new Fail("No GPS position");
        }
        double cos = Math.cos(Math.toRadians(la));
        List<Map<String, String>> all = data.of("LOCATION");
        all.sort(Comparator.comparingDouble(b -> Math.pow(Double.parseDouble(b.get("Lat")) - la, 2)
                + Math.pow((Double.parseDouble(b.get("Long")) - lo) * cos, 2)));
        return all;
    }

    private void locationsNearFix(Request r, Reply out) throws Fail {
        List<Map<String, String>> all = nearest(r.param("lat"), r.param("long"));
        all.subList(0, Math.min(10, all.size())).forEach(b -> out.rec("LOCATION", b));
    }

    /** Each rlu line (l:lat;lo:lon) gets the nearest place's address, with the position echoed as sent. */
    private void rlu(Request r, Reply out) throws Fail {
        for (String line : r.field("rlu").split("\n")) {
            String lat = "", lon = "";
            for (String p : line.split(";")) {
                if (p.startsWith("l:"))
                    lat = p.substring(2);
                else if (p.startsWith("lo:"))
                    lon = p.substring(3);
            }
            Map<String, String> b = nearest(lat, lon).get(0);
            String street = b.get("StreetAddress"), city = b.get("City"), prov = b.get("ProvinceName");
            out.rec("RLU", "Latitude", lat, "Longitude", lon, "AddressLine", street, "Locality", city,
                    "AdminDistrict", prov, "Province", prov, "PostalCode", b.get("PostalCode"), "CountryRegion", b.get("Country"),
                    "FormattedAddress", street + ", " + city + ", " + prov + " " + b.get("PostalCode"));
        }
    }

    // ---- timesheet

    void storeEvents(String sheet, String xml) {
        Map<String, String> events = sheets.computeIfAbsent(sheet, k -> new LinkedHashMap<>());
        Matcher m = EVENT.matcher(xml);
        while (m.find())
            events.put(id(), m.group().endsWith("/>") ? m.group() : m.group().replaceFirst(">$", "/>"));
    }

    private void getTimesheet(Request r, Reply out) throws Fail {
        Map<String, String> events = sheets.get(r.param("TimesheetID"));
        if (events == null)
            throw new Fail("Timesheet not found: " + r.param("TimesheetID"));
        events.forEach((id, xml) -> out.rec("DRIVERTIMESHEETEVENT", "DriverTimesheetEventID", id, "EventData", "<Event>" + xml + "</Event>"));
        String driver = sheetDriver.getOrDefault(r.param("TimesheetID"), r.param("driver"));
        List<Map<String, String>> statuses = data.ofDriver("HOSSTATUS", driver);
        if (statuses.isEmpty())
            return;
        // hours of service of the days before, from the data files (SYS came first, so HOS may follow)
        Map<String, String> d = driver(driver);
        TreeMap<Integer, List<Map<String, String>>> days = new TreeMap<>(Comparator.reverseOrder());
        statuses.forEach(s -> days.computeIfAbsent(Integer.parseInt(s.get("DaysAgo")), k -> new ArrayList<>()).add(s));
        // the cycle runs from the first day on file, the shift from the end of the last rest (OF or SL)
        long cycle = day(days.firstKey()), shift = cycle;
        for (Map<String, String> s : statuses)
            if (s.get("status").matches("OF|SL"))
                shift = Math.max(shift, day(Integer.parseInt(s.get("DaysAgo"))) + minutes(s.get("end")));
        out.rec("HOS", "cycleReset", Long.toString(cycle), "shiftReset", Long.toString(shift),
                "driverName", d.get("FirstName") + " " + d.get("LastName"), "driverNo", driver);
        days.forEach((ago, list) -> {
            long date = day(ago);
            out.rec("HOSDAY", "HosDate", Long.toString(date), "revision", "0", "inspected", "1", "defferal", "0", "serverId", id());
            for (Map<String, String> s : list)
                out.rec("HOSSTATUS", "tsTime", Long.toString(date + minutes(s.get("begin"))), "status", s.get("status"),
                        "begintime", Long.toString(minutes(s.get("begin"))), "endtime", Long.toString(minutes(s.get("end"))),
                        "serverId", id(), "city", s.get("city"), "province", s.get("province"), "comments", s.get("comments"));
            for (Map<String, String> v : data.ofDriver("HOSVEHICLE", driver))
                if (v.get("DaysAgo").equals(ago.toString())) {
                    Map<String, String> vehicle = new LinkedHashMap<>(v);
                    vehicle.put("serverId", id());
                    out.rec("HOSVEHICLE", vehicle);
                }
        });
    }

    /** UTC midnight of the day that many days ago. */
    private static long day(int ago) {
        return (System.currentTimeMillis() / DAY - ago) * DAY;
    }

    /** "hh:mm" as milliseconds of the day. */
    private static long minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return (Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60000L;
    }

    /** Replaces the event with that id; an empty id adds the event to the driver's open timesheet. */
    private void updateEvent(Request r, Reply out) throws Fail {
        Matcher m = EVENT.matcher(r.xml);
        if (!m.find())
            throw new Fail("No event data");
        String id = r.param("DriverTimesheetEventID");
        for (Map<String, String> events : sheets.values()) {
            if (!id.isEmpty() && events.containsKey(id)) {
                events.put(id, m.group());
                return;
            }
        }
        String sheet = openSheet.get(r.param("driver"));
        if (!id.isEmpty() || sheet == null)
            throw new Fail("Timesheet event not found: " + id);
        storeEvents(sheet, m.group());
    }

    // ---- delivery and documents

    /** Decodes ImageData (or, with Content-Language BASE64, the whole body) and keeps it. */
    void keepImage(Request r, String key, boolean required) throws Fail {
        String b64 = "BASE64".equalsIgnoreCase(r.contentLanguage) ? r.body : r.field("ImageData");
        if (b64.indexOf('%') >= 0)   // URLEncoder-encoded by the app before encodeURL
            b64 = StubServer.decode(b64);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new Fail("Invalid image data");
        }
        if (bytes.length > 0)
            images.add(new Image(r.query, key, bytes));
        else if (required)
            throw new Fail("No image data");
    }

    /** Proof of delivery: the proleg's open delivery stops become PODRECEIVED. */
    private void pod(Request r, Reply out) throws Fail {
        Trip t = tripByNumber(r.param("tripnum"));
        List<Map<String, String>> stops = new ArrayList<>();
        for (Map<String, String> s : t.stops)
            if ("Deliver".equalsIgnoreCase(s.get("Name")) && r.param("prolegNumber").equals(s.get("ProlegNumber"))
                    && !"COMPLETE".equals(s.get("StopStatus")))
                stops.add(s);
        if (stops.isEmpty())
            throw new Fail("No open delivery for " + r.param("prolegNumber"));
        keepImage(r, t.f.get("TripNumber") + "/" + r.param("prolegNumber"), true);
        stops.forEach(s -> s.put("StopStatus", "PODRECEIVED"));
    }

    // ---- news

    private void comlist(Request r, Reply out) {
        for (Map<String, String> n : data.of("NEWS")) {
            byte[] f = data.news(n.get("FileName") + "." + n.get("Type"));
            if (f != null && (n.get("Driver") == null || n.get("Driver").equals(r.param("driver")))) {
                Map<String, String> item = new LinkedHashMap<>(n);
                item.put("SizeInBytes", Integer.toString(f.length));
                out.rec("COMMUNICATIONITEM", item);
            }
        }
    }

    /** The file's next chunk from readpos, base64 (URL-encoded in the reply). */
    private void readComFile(Request r, Reply out) throws Fail {
        for (Map<String, String> n : data.of("NEWS")) {
            byte[] f = n.get("FileName").equals(r.param("fName")) ? data.news(n.get("FileName") + "." + n.get("Type")) : null;
            if (f == null)
                continue;
            int from;
            try {
                from = Integer.parseInt(r.param("readpos"));
            } catch (NumberFormatException e) {
                throw new Fail("Invalid readpos");
            }
            from = Math.max(0, Math.min(from, f.length));
            byte[] chunk = java.util.Arrays.copyOfRange(f, from, Math.min(f.length, from + 4096));
            out.rec("READCOMFILE", "partialimg", Base64.getEncoder().encodeToString(chunk));
            return;
        }
        throw new Fail("File not found: " + r.param("fName"));
    }
}
