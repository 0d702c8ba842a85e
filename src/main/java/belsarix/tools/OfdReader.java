/*
 * Opens an OFD zip package and keeps its main XML parts as JAXB objects for callers to read and
 * change. Opening reads OFD.xml, then the first document body's root document, and seeds an ID
 * counter from its MaxUnitID. open also unpacks the archive into a temporary folder, which save
 * later repacks and deletes. readEntry and parseXml turn an archive entry into an object through a
 * namespace-correcting SAX filter, and toXml writes an object back as text.
 */
package belsarix.tools;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ofdspec.Document;
import org.ofdspec.OFD;
import org.ofdspec.Res;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

import belsarix.FileUtils2;
import belsarix.OfdPacker;

public final class OfdReader {

  /**
   * Shared by all readers and built once for the org.ofdspec classes; if building fails, the error
   * is only printed and the field stays null.
   */
  private static JAXBContext jaxbContext;

  private Marshaller marshaller;
  private long unitId;

  private ZipFile zipFile = null;
  // 缺省的数据结构
  public OFD ofd;
  public OFD.DocBody docBody;
  public Document document;
  // 当前处理文档的根路径
  public String docBase;
  // 主资源库
  public Res pubRes;

  public Res extraRes;

  private Res.Fonts fonts;

  public Res.MultiMedias multiMedias;

  /**
   * Folder the package is unpacked into; only open sets it, and save needs it.
   */
  public File tempDir;

  static {
    try {
      jaxbContext = JAXBContext.newInstance("org.ofdspec");

    } catch (JAXBException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 打开并解压文件
   */
  public final void open(File ofdFile) throws Exception {
    openFile(ofdFile, true);
  }

  /**
   * 打开但是不解压
   */
  public final void openWithoutUnzip(File ofdFile) throws Exception {
    openFile(ofdFile, false);
  }

  /**
   * The zip must be opened before any readEntry call, because every part below is read from the
   * archive rather than from the unpacked folder.
   */
  private void openFile(File ofdFile, boolean unzip) throws Exception {
    this.marshaller = jaxbContext.createMarshaller();

    this.zipFile = new ZipFile(ofdFile);

    // 1.解压到某个目录
    if (unzip) {
      String userHome = System.getProperty("user.home");

      // A random UUID gives each opened package its own folder under ~/.ofd.
      File ofdUnzipDir = new File(userHome, ".ofd/" + UUID.randomUUID().toString());

      this.tempDir = ofdUnzipDir;

      // 解压到该目录
      FileUtils2.unzip(ofdFile, ofdUnzipDir);
    }

    // 2.解压完成后读取OFD结构等信息
    // 2.1.读取ofd.xml
    this.ofd = this.readEntry(OFD.class, "OFD.xml");
    // 2.2.读取doc.index
    this.docBody = this.ofd.getDocBody().get(0);

    // 2.3.读取docbody
    this.document = this.readEntry(Document.class, this.docBody.getDocRoot());

    // 2.4.设置标识符
    this.unitId = document.getCommonData().getMaxUnitID();

    // docBase is the root document's folder with a trailing slash, e.g. "Doc_0/Document.xml" gives
    // "Doc_0/"; a root with no slash gives the empty string, so entries resolve from the archive
    // root.
    String ofdRoot = this.docBody.getDocRoot();
    // 去掉最后的文件名
    int pos = ofdRoot.lastIndexOf('/');
    if (pos != -1) ofdRoot = ofdRoot.substring(0, pos + 1);
    else ofdRoot = "";

    // Document.xml的路径
    this.docBase = ofdRoot;
  }

  /**
   * Needs a prior open with unpacking, since it packs tempDir; the folder is deleted even when
   * packing fails.
   */
  public final void save(File out) throws Exception {
    // 写出文件前先关闭ZipFile
    try {
      this.zipFile.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // 通过专用类从物理目录中创建压缩文件
    try {
      new OfdPacker(this.tempDir, out);
    } finally {
      FileUtils2.delete(this.tempDir);
    }
  }

  /**
   * Loads the public resource lazily on first call: the first PublicRes path resolved against
   * docBase, or else a new resource with BaseLoc "Res". Returns its first Fonts child, adding an
   * empty one when there is none, and caches it; pubRes stays null until this runs.
   */
  protected final Res.Fonts getFonts() throws Exception {
    if (this.fonts == null) {
      List<String> publicRes = document.getCommonData().getPublicRes();
      if (publicRes != null && publicRes.size() > 0) {
        String pubResPath = docBase + publicRes.get(0);
        this.pubRes = readEntry(Res.class, pubResPath);
      }

      if (this.pubRes == null) {
        this.pubRes = new Res();
        this.pubRes.setBaseLoc("Res");
      }

      // 在PublicRes.xml中查找字体资源库
      List<Object> children = pubRes.getChildren();
      for (Object object : children) {
        if (object instanceof Res.Fonts) {
          fonts = (Res.Fonts) object;
          break;
        }
      }

      if (fonts == null) {
        fonts = new Res.Fonts();
        pubRes.getChildren().add(fonts);
      }
    }

    return fonts;
  }

  public final <T> T readEntry(Class<T> clazz, String entryName) throws Exception {
    try (InputStream entryIn = zipFile.getInputStream(zipFile.getEntry(entryName))) {
      return parseXml(entryIn);
    }
  }

  /**
   * 生成下一个对象标识
   */
  public final long nextUnitId() {
    // Pre-increment: with MaxUnitID 100 the first call returns 101, and getMaxUnitId then reports
    // 101.
    return ++this.unitId;
  }

  public final long getMaxUnitId() {
    return this.unitId;
  }

  /**
   * 反序列化<br/>
   * 解析时将所有元素的命名空间统一为http://www.ofdspec.org/2016
   */
  @SuppressWarnings("unchecked")
  public static <T> T parseXml(InputStream inputStream) throws Exception {
    // 1.修正命名空间
    XMLFilter filter = new NamespaceFixFilter();

    SAXParserFactory factory = SAXParserFactory.newInstance();
    // 禁止加载外部实体
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    SAXParser parser = factory.newSAXParser();
    XMLReader xmlReader = parser.getXMLReader();
    // Events flow from the parser through the filter into JAXB's handler, whose result is the
    // object built from the root element.
    filter.setParent(xmlReader);

    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    UnmarshallerHandler handler = unmarshaller.getUnmarshallerHandler();
    filter.setContentHandler(handler);

    InputSource src = new InputSource(inputStream);
    filter.parse(src);
    Object res = handler.getResult();
    // 2.转换为对象
    return (T) res;
  }

  /**
   * 将对象序列化xml
   */
  public final <T> String toXml(T data) throws Exception {
    try {
      StringWriter writer = new StringWriter();
      this.marshaller.marshal(data, writer);
      return writer.toString();

    } catch (Exception ex) {
      ex.printStackTrace();

      return null;
    }
  }

}
