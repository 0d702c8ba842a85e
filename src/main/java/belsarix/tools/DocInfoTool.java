/*
 * Moves OFD document metadata (DocInfo) between an OFD package and a JSON string. readDocInfoJson
 * opens the package without unzipping it and copies the fixed fields, plus the CustomDatas
 * entries, into a JSON object. applyDocInfo unzips a package into the reader's temp directory and
 * merges a JSON object into its DocInfo. It then serializes the whole OFD model over OFD.xml and
 * saves a new package. main chains the two, reading metadata from one file and applying it to
 * another.
 */
package belsarix.tools;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ofdspec.CTDocInfo;

import belsarix.FileUtils2;

public class DocInfoTool {

    public static void main(String[] args) throws Exception {
        File ofdFile = new File("d:/workspace.java/ofd-viewer/public/sample/11111111111111111.ofd");
        String docInfoJson = readDocInfoJson(ofdFile);
        System.out.println(docInfoJson);

        File file = new File("d:/new/关于参加证券期货业第十次网络安全.ofd");
        File tofile = new File("d:/new/new123.ofd");
        applyDocInfoJson(file, docInfoJson, tofile);
    }

    /**
     * The parse result is cast to JSONObject, so input whose top level is a JSON array fails with
     * a ClassCastException.
     */
    public static void applyDocInfoJson(File file, String docInfoJson, File tofile)throws Exception {
        JSONObject jsonObject = (JSONObject) JSONObject.parse(docInfoJson);
        applyDocInfo(file, jsonObject, tofile);
    }

    public static void applyDocInfo(File file, JSONObject props, File tofile) throws Exception {
        OfdReader ofdReader = new OfdReader();
        ofdReader.open(file);
        CTDocInfo docInfo = ofdReader.docBody.getDocInfo();
        // A package without DocInfo gets an empty one attached to its DocBody, so metadata can
        // still be added.
        if (docInfo == null) {
            docInfo = new CTDocInfo();
            ofdReader.docBody.setDocInfo(docInfo);
        }

        // Each field is set only when its key holds a non-null value. A missing key or a JSON null
        // leaves the existing value unchanged.
        String docid = props.getString("DocID");
        if (docid != null) docInfo.setDocID(docid);

        String title = props.getString("Title");
        if (title != null) docInfo.setTitle(title);
        String author = props.getString("Author");
        if (author != null) docInfo.setAuthor(author);
        String creator = props.getString("Creator");
        if (creator != null) docInfo.setCreator(creator);
        String creatorVersion = props.getString("CreatorVersion");
        if (creatorVersion != null) docInfo.setCreatorVersion(creatorVersion);
        String creationDate = props.getString("CreationDate");
        if (creationDate != null) docInfo.setCreationDate(creationDate);
        String moddate = props.getString("ModDate");
        if (moddate != null) docInfo.setModDate(moddate);

        // The JSON object replaces all existing custom entries, so any name left out of it is
        // dropped. Values go through getString, so {"Dept":12} stores the value "12".
        JSONObject customDatas = props.getJSONObject("CustomDatas");
        if (customDatas != null) {
            List<CTDocInfo.CustomDatas.CustomData> ctcustomData = new ArrayList<>();
            for (String key : customDatas.keySet()) {
                CTDocInfo.CustomDatas.CustomData ctdata = new CTDocInfo.CustomDatas.CustomData();
                String value = customDatas.getString(key);
                ctdata.setName(key);
                ctdata.setValue(value);
                ctcustomData.add(ctdata);
            }
            CTDocInfo.CustomDatas cd = new CTDocInfo.CustomDatas();
            cd.setCustomData(ctcustomData);
            docInfo.setCustomDatas(cd);
        }

        // update OFD.xml 文件
        File m = new File(ofdReader.tempDir, "OFD.xml");
        // The edits exist only in the in-memory model until it is serialized here over the
        // unzipped OFD.xml.
        String s = ofdReader.toXml(ofdReader.ofd);
        FileUtils2.writeString(m, s);

        ofdReader.save(tofile);
    }

    public static String readDocInfoJson(File file) throws Exception {
        JSONObject jo = new JSONObject();
        OfdReader ofdReader = new OfdReader();
        ofdReader.openWithoutUnzip(file);
        CTDocInfo docInfo = ofdReader.docBody.getDocInfo();
        // Returns null, not an empty JSON object, when the package has no DocInfo.
        if (docInfo == null) {
            return null;
        }
        // fastjson leaves null values out of toJSONString by default, so unset fields do not
        // appear in the output. When this string is fed back to applyDocInfo, those fields count
        // as absent.
        jo.put("DocID", docInfo.getDocID());
        jo.put("Title", docInfo.getTitle());
        jo.put("Author", docInfo.getAuthor());
        jo.put("Creator", docInfo.getCreator());
        jo.put("CreatorVersion", docInfo.getCreatorVersion());
        jo.put("CreationDate", docInfo.getCreationDate());
        jo.put("ModDate", docInfo.getModDate());

        CTDocInfo.CustomDatas customDatas = docInfo.getCustomDatas();
        if (customDatas!=null) {
            JSONObject customJSONData = new JSONObject();
            List<CTDocInfo.CustomDatas.CustomData> customData = customDatas.getCustomData();
            for (CTDocInfo.CustomDatas.CustomData data : customData) {
                // Entries are keyed by name, so if a name repeats, the later value wins.
                customJSONData.put(data.getName(), data.getValue());
            }
            jo.put("CustomDatas", customJSONData);
        }

        return jo.toJSONString();
    }

    /**
     * Returns null when there is no DocInfo, and "{}" when DocInfo exists without CustomDatas.
     * Otherwise the result holds only the "CustomDatas" object, built the same way as in
     * readDocInfoJson.
     */
    public static String readCustomDatasJson(File file) throws Exception {
        JSONObject jo = new JSONObject();
        OfdReader ofdReader = new OfdReader();
        ofdReader.openWithoutUnzip(file);
        CTDocInfo docInfo = ofdReader.docBody.getDocInfo();
        if (docInfo == null) {
            return null;
        }

        CTDocInfo.CustomDatas customDatas = docInfo.getCustomDatas();
        if (customDatas!=null) {
            JSONObject customJSONData = new JSONObject();
            List<CTDocInfo.CustomDatas.CustomData> customData = customDatas.getCustomData();
            for (CTDocInfo.CustomDatas.CustomData data : customData) {
                customJSONData.put(data.getName(), data.getValue());
            }
            jo.put("CustomDatas", customJSONData);
        }

        return jo.toJSONString();
    }
}
