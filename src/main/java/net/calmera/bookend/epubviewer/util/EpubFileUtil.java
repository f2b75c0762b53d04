package net.calmera.bookend.epubviewer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilderFactory;

import net.calmera.bookend.epubviewer.cache.ManifestItemData;
import net.calmera.bookend.sdk.util.CryptUtil;
import net.calmera.bookendlib.util.URLUtil;
import net.calmera.bookendlib.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a streamed (unpacked, served over HTTP) EPUB's file list.
 */
public class EpubFileUtil {

    /**
     * The URLs of every file of the EPUB at epubUrl (its folder URL): META-INF/container.xml, the package
     * document it names, and each manifest item of that package. For a protected book (key given) both
     * documents are stored encrypted like every file of the book (see WebServer). The distribution
     * gives no hashes, so each item is checked by size.
     * openContent calls this on the UI thread, where Android forbids network use: the reading runs on
     * a worker thread and this waits for it.
     */
    public static List<ManifestItemData> getManifestItemUrls(final String epubUrl, final byte[] key) throws Exception {
        FutureTask<List<ManifestItemData>> task = new FutureTask<List<ManifestItemData>>(new Callable<List<ManifestItemData>>() {
            @Override
            public List<ManifestItemData> call() throws Exception {
                return readManifestItemUrls(epubUrl, key);
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static List<ManifestItemData> readManifestItemUrls(String epubUrl, byte[] key) throws Exception {
        List<ManifestItemData> items = new ArrayList<ManifestItemData>();
        URL base = new URL(epubUrl.endsWith("/") ? epubUrl : epubUrl + "/");

        URL containerUrl = new URL(base, "META-INF/container.xml");
        Element rootfile = (Element) readXml(containerUrl, key).getElementsByTagNameNS("*", "rootfile").item(0);
        items.add(new ManifestItemData(containerUrl.toString(), null));

        URL opfUrl = new URL(base, rootfile.getAttribute("full-path"));
        NodeList manifest = readXml(opfUrl, key).getElementsByTagNameNS("*", "item");
        items.add(new ManifestItemData(opfUrl.toString(), null));
        for (int i = 0; i < manifest.getLength(); i++) {
            String href = ((Element) manifest.item(i)).getAttribute("href");
            items.add(new ManifestItemData(new URL(opfUrl, href).toString(), null));
        }
        return items;
    }

    private static Document readXml(URL url, byte[] key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = URLUtil.openStream(url.toString());
        try {
            Util.copyStream(in, out, 4096);
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        if (key != null) {
            data = CryptUtil.decrypt(data, key);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }
}
