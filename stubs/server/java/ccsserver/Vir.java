// Stand-in for the app's server: vehicle inspections (VIR), their defects and damage reports.
package ccsserver;

import ccsserver.Queries.Fail;
import ccsserver.StubServer.Request;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inspections are kept as the VirVehicle record fields VIRListActivity reads, plus $driver, $date
 * (ms) and $open (PTI1 seen, PTI0 not yet); defects as VirVehicleDefect record fields.
 */
final class Vir {
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)(?:\\s[^>]*)?>([^<]*)</\\1>");
    private static final Pattern DEFECT = Pattern.compile("<VIRVehicleDefect>(.*?)</VIRVehicleDefect>", Pattern.DOTALL);

    private final Queries q;
    private final List<Map<String, String>> inspections = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> defects = new HashMap<>(); // VIRVehicleID -> defects
    private final Map<String, Map<String, String>> reports = new HashMap<>();      // damageid -> report

    Vir(Queries q) {
        this.q = q;
        for (Map<String, String> b : q.data.of("VIR")) {
            Map<String, String> v = newInspection(b.get("Driver"));
            v.putAll(b);
            v.put("$date", Long.toString(System.currentTimeMillis() - Long.parseLong(b.get("HoursAgo")) * 3600000L));
            for (Map<String, String> c : q.data.children(b))
                setDefect(v, new LinkedHashMap<>(), c.get("DefectCode"), "", c.get("Notes"), c.get("RepairRequired"), "");
        }
        q.on("PTI1", (r, out) -> out.rec("VIR", "VIRVehicleID", pti(r, false)));
        q.on("PTI0", (r, out) -> out.rec("VIR", "VIRVehicleID", pti(r, true)));
        q.on("UpdateInspection", (r, out) -> apply(find(r.param("InspectionID")), r.xml, false));
        q.on("DeleteInspection", (r, out) -> {
            inspections.remove(find(r.param("InspectionID")));
            defects.remove(r.param("InspectionID"));
        });
        q.on("GETVIRLIST", (r, out) -> {
            long since = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            inspections.stream().filter(v -> v.get("$driver").equals(r.param("driver")) && date(v) >= since)
                    .sorted(Comparator.comparingLong(Vir::date)).forEach(v -> write(v, out));
        });
        q.on("GETPREVIOUSVIR", (r, out) -> inspections.stream()
                .filter(v -> v.getOrDefault("UnitNumber", "").equalsIgnoreCase(r.param("UnitNumber")))
                .max(Comparator.comparingLong(Vir::date)).ifPresent(v -> write(v, out)));
        q.on("GETVIRCONFIG", (r, out) -> {
            String type = r.param("InspType").isEmpty() ? "STD" : r.param("InspType");
            if (q.data.of("DEFECTGROUP").stream().noneMatch(g -> type.equals(g.get("InspType"))))
                throw new Fail("Unknown inspection type: " + type);
            for (String rec : new String[] {"DEFECTGROUP", "DEFECT"})
                for (Map<String, String> b : q.data.of(rec))
                    if (type.equals(b.get("InspType")))
                        out.rec(rec.equals("DEFECT") ? "VirDefect" : "VirDefectGroup", b);
        });
        q.on("virdamagereport", (r, out) -> {
            String id = q.id();
            reports.put(id, new LinkedHashMap<>(r.params));
            out.rec("VIRDMG", "damageid", id);
        });
        q.on("virdamagereportphoto", (r, out) -> {
            if (!reports.containsKey(r.param("dmgrepid")))
                throw new Fail("Damage report not found: " + r.param("dmgrepid"));
            q.keepImage(r, r.param("dmgrepid"), false);
        });
    }

    /** Simple child elements (<Name attrs>text</Name>) of an XML fragment, unescaped. */
    static Map<String, String> elements(String xml) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher e = ELEMENT.matcher(xml);
        while (e.find())
            m.put(e.group(1), e.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&"));
        return m;
    }

    private static long date(Map<String, String> v) {
        return Long.parseLong(v.get("$date"));
    }

    private Map<String, String> newInspection(String driver) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("VIRVehicleID", q.id());
        v.put("$driver", driver);
        inspections.add(v);
        defects.put(v.get("VIRVehicleID"), new ArrayList<>());
        return v;
    }

    private Map<String, String> find(String id) throws Fail {
        for (Map<String, String> v : inspections)
            if (v.get("VIRVehicleID").equals(id))
                return v;
        throw new Fail("Inspection not found: " + id);
    }

    /** PTI1 opens an inspection; PTI0 finishes the driver's open one of that unit (or files a new one). */
    private String pti(Request r, boolean finish) throws Fail {
        Map<String, String> x = vehicle(r.xml);
        String driver = x.getOrDefault("Driver", "").isEmpty() ? r.param("driver") : x.get("Driver");
        Map<String, String> v = null;
        for (Map<String, String> o : inspections)
            if (finish && "1".equals(o.get("$open")) && o.get("$driver").equals(driver)
                    && o.get("UnitNumber").equalsIgnoreCase(x.getOrDefault("UnitNum", ""))
                    && o.get("PostTrip").equals("Y".equals(x.get("PostTrip")) ? "1" : "0"))
                v = o;
        if (v == null)
            v = newInspection(driver);
        v.put("$open", finish ? "0" : "1");
        apply(v, r.xml, true);
        return v.get("VIRVehicleID");
    }

    private static Map<String, String> vehicle(String xml) throws Fail {
        int a = xml.indexOf("<VIRVehicle>"), b = xml.indexOf("<VIRVehicleDefects>");
        if (a < 0)
            throw new Fail("No inspection data");
        return elements(xml.substring(a, b > a ? b : xml.length()));
    }

    /** Takes the VIRVehicle XML's fields (and its date when asked) and its defect actions. */
    private void apply(Map<String, String> v, String xml, boolean withDate) throws Fail {
        Map<String, String> x = vehicle(xml);
        String[][] names = {{"UnitNumber", "UnitNum"}, {"UnitType", "UnitType"}, {"License", "License"},
                {"Province", "Province"}, {"Odometer", "Odometer"}, {"CompanyName", "CompanyName"},
                {"DriverName", "DriverName"}, {"PersonInspecting", "PersonInspecting"}, {"Location", "Location"},
                {"Remarks", "Remarks"}};
        for (String[] n : names)
            v.put(n[0], x.getOrDefault(n[1], ""));
        v.put("PostTrip", "Y".equals(x.get("PostTrip")) ? "1" : "0");
        if (withDate)
            v.put("$date", x.getOrDefault("VIRDate", "").matches("\\d+") ? x.get("VIRDate") : Long.toString(System.currentTimeMillis()));
        List<Map<String, String>> list = defects.get(v.get("VIRVehicleID"));
        Matcher m = DEFECT.matcher(xml);
        while (m.find()) {
            Map<String, String> d = elements(m.group(1));
            String code = d.getOrDefault("Code", ""), id = d.getOrDefault("VIRVehicleDefectID", "");
            Map<String, String> old = null;
            for (Map<String, String> o : list)   // by id, else one defect per code
                if (id.isEmpty() ? o.get("DefectCode").equalsIgnoreCase(code) : o.get("VIRVehicleDefectID").equals(id))
                    old = o;
            if ("Delete".equalsIgnoreCase(d.get("Action"))) {
                list.remove(old);
            } else {
                setDefect(v, old == null ? new LinkedHashMap<>() : old, code, d.getOrDefault("VIRDefectID", ""), d.get("Notes"),
                        "Y".equals(d.get("RepairRequested")) ? "1" : "0", d.getOrDefault("DefectFormatted", ""));
            }
        }
    }

    /** Fills a defect from the catalogue (by VIRDefectID, else code) and adds it to the inspection when new. */
    private void setDefect(Map<String, String> v, Map<String, String> d, String code, String defectId, String notes,
            String repair, String formatted) {
        List<Map<String, String>> list = defects.get(v.get("VIRVehicleID"));
        if (!list.contains(d)) {
            d.put("VIRVehicleDefectID", q.id());
            d.put("VIRVehicleID", v.get("VIRVehicleID"));
            d.put("CreatedDateTime", Long.toString(System.currentTimeMillis()));
            list.add(d);
        }
        d.put("DefectCode", code);
        d.put("Notes", notes);
        d.put("RepairRequired", repair);
        d.put("DefectName", formatted.contains("\n") ? formatted.substring(formatted.indexOf('\n') + 1) : code);
        d.put("DefectType", "m");
        for (Map<String, String> c : q.data.of("DEFECT")) {
            if (defectId.isEmpty() ? c.get("DefectCode").equalsIgnoreCase(code) : c.get("VirDefectID").equals(defectId)) {
                d.put("DefectName", c.get("DefectName"));
                d.put("DefectType", c.get("DefectType"));
                d.put("VIRDefectID", c.get("VirDefectID"));
                break;
            }
        }
    }

    private void write(Map<String, String> v, Reply out) {
        Map<String, String> rec = new LinkedHashMap<>(v);
        rec.put("Defects", defects.get(v.get("VIRVehicleID")).isEmpty() ? "N" : "Y");
        rec.put("VIRDate", new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US).format(new Date(date(v))));
        out.rec("VirVehicle", rec);
        defects.get(v.get("VIRVehicleID")).forEach(d -> out.rec("VirVehicleDefect", d));
    }
}
