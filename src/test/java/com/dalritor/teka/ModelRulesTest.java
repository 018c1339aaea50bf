/*
 * Pins down how the model classes parse server JSON and how HttpCall reports failed requests.
 * Parsing is lenient in fixed ways: ids may be numbers or strings, and a missing or unparsable
 * value leaves that field and the fields read after it at their defaults, while earlier ones are
 * kept. Boolean flags each use their own text encoding. The HTTP test checks that a failed request
 * still reaches the listener with a non-200 code and the caller's tag.
 */
package com.dalritor.teka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Catalog;
import com.dalritor.teka.model.CatalogElement;
import com.dalritor.teka.model.Category;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.ProductElement;
import com.dalritor.teka.model.Server;
import com.dalritor.teka.model.TextLabel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ModelRulesTest extends AppTestBase {

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void serverAndLabelsKeepWhatParsedBeforeAMissingKey() throws Exception {
        // The first language has no language_code key, so that field is null. The second server
        // has a numeric id and no language_list, yet it is still added, with id "2" and an empty
        // list.
        Server s = new Server(json("{status:'ok',description:'',server_list:[{server_id:'1',server_name:'A',"
                + "server_url:'u',language_list:[{language_id:'1',language_name:'English'}]},"
                + "{server_id:2,server_name:'B',server_url:'v'}]}"));
        assertEquals(2, s.server_list.size());
        assertEquals("English", s.server_list.get(0).language_list.get(0).language_name);
        assertNull(s.server_list.get(0).language_list.get(0).language_code);
        assertEquals("2", s.server_list.get(1).server_id);
        assertTrue(s.server_list.get(1).language_list.isEmpty());
        // There is no back key, so back and the fields read after it, product and font, stay null
        // even though the JSON has them; news, read earlier, is kept.
        TextLabel t = new TextLabel(json("{catalog:'C',tryme:'T',store:'S',news:'N',product:'P',font:'f.ttf'}"));
        assertEquals("N", t.news);
        assertNull(t.back);
        assertNull(t.product);
        assertNull(t.font);
    }

    @Test
    public void categoryAndCatalogParseLeniently() throws Exception {
        // The second entry is a bare string: parsing stops there, so the third, complete entry is
        // dropped. The first entry, which lacks catalog_name, is kept with that field null.
        Category c = new Category(json("{status:'ok',description:'',catalog:[{catalog_id:'1',image_cover:'i'},"
                + "'x',{catalog_id:'3',catalog_name:'Sinks',image_cover:'i'}]}"));
        assertEquals(1, c.categoryList.size());
        assertEquals("1", c.categoryList.get(0).catalog_id);
        assertNull(c.categoryList.get(0).catalog_name);
        // totalpage '3' parses to 3, but currentpage 'two' does not, leaving currentpage at 0 and
        // status null although status is present.
        Catalog page = new Catalog(json("{totalpage:'3',currentpage:'two',numpage:4,status:'ok'}"));
        assertEquals(3, page.totalpage);
        assertEquals(0, page.currentpage);
        assertNull(page.status);
        // A numeric row_id is stored as the text "1"; for catalog elements, is_new is true for the
        // text 'true'.
        CatalogElement e = new CatalogElement(json("{row_id:1,pd_name:'n',image_cover:'i',image_large:'l',"
                + "detail:'d',dimension:['d1'],manual:['m1','m2'],is_new:'true'}"));
        assertEquals("1", e.row_id);
        assertTrue(e.is_new);
        assertEquals(Arrays.asList("d1"), e.dimension);
        assertEquals(Arrays.asList("m1", "m2"), e.manual);
        e = new CatalogElement(json("{row_id:'1',pd_name:'n',image_cover:'i',image_large:'l',detail:'d',"
                + "dimension:[],manual:[],is_new:'1'}"));
        assertFalse(e.is_new);
        // Without dimension and manual keys, is_new stays false even though it is 'true', so those
        // lists are read before is_new.
        e = new CatalogElement(json("{row_id:'1',pd_name:'n',image_cover:'i',image_large:'l',detail:'d',is_new:'true'}"));
        assertFalse(e.is_new);
    }

    @Test
    public void productFlagsUseTheirOwnEncodings() throws Exception {
        // Shared prefix for the three products: pdf is empty, and the dimension_path of each
        // object in dimension becomes the dimension list.
        String head = "{row_id:'1',pd_name:'n',image_cover:'i',image_large:'l',detail:'d',pdf:'',manual_pdf:'m',"
                + "dimension:[{dimension_path:'d1'},{dimension_path:'d2'}],";
        // Products encode the two flags differently: is_new is true for '1', is_manual_pdf for
        // 'true'. A numeric catalog_id is stored as "2".
        ProductElement p = new ProductElement(json(head + "manual:[{manual_path:'m1'}],is_new:'1',"
                + "is_manual_pdf:'true',catalog_id:2}"));
        assertEquals(Arrays.asList("d1", "d2"), p.dimension_array);
        assertEquals(Arrays.asList("m1"), p.manual_array);
        assertTrue(p.is_new);
        assertTrue(p.is_manual_pdf);
        assertEquals("2", p.catalog_id);
        p = new ProductElement(json(head + "manual:[],is_new:'true',is_manual_pdf:'1',catalog_id:'2'}"));
        assertFalse(p.is_new);
        assertFalse(p.is_manual_pdf);
        // With no manual key, the dimension list read earlier is kept, but is_new and catalog_id
        // keep their defaults.
        p = new ProductElement(json(head + "is_new:'1',is_manual_pdf:'true',catalog_id:'2'}"));
        assertFalse(p.is_new);
        assertNull(p.catalog_id);
        assertEquals(2, p.dimension_array.size());
    }

    @Test
    public void failedRequestsReachTheListenerWithTheirCode() throws Exception {
        // One-element arrays let the anonymous listener store results; checking them right after
        // each call relies on RQ_GET and RQ_POST calling the listener before they return.
        final int[] code = new int[1];
        final Object[] got = new Object[2];
        HttpRQListener listener = new HttpRQListener() {
            @Override
            public void onComplete(int c, String body, Object tag) {
                code[0] = c;
                got[0] = body;
                got[1] = tag;
            }
        };
        int port;
        // Binding port 0 picks a free port on the server's host; closing the socket at once leaves
        // nothing listening there, so the GET below fails to connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(new URL(base).getHost()))) {
            port = s.getLocalPort();
        }
        HttpCall.RQ_GET("http://" + new URL(base).getHost() + ":" + port + "/api/available_server.php", listener, "t1");
        assertNotEquals(200, code[0]);
        assertEquals("t1", got[1]);
        // Resetting the code to 200 makes the next check show that the listener was called again,
        // this time for a malformed URL.
        code[0] = 200;
        HttpCall.RQ_GET("not a url", listener, "t2");
        assertNotEquals(200, code[0]);
        assertEquals("t2", got[1]);
        ArrayList<InputItem> items = new ArrayList<InputItem>();
        items.add(new InputItem("language_code", "en"));
        // The POST leaves out catalog_id, so the server answers 400 and names the missing
        // parameter in the body given to the listener.
        HttpCall.RQ_POST(base + "/app_server/1/productlist.php", items, listener, "t3");
        assertEquals(400, code[0]);
        assertTrue((String) got[0], ((String) got[0]).contains("missing parameter: catalog_id"));
    }
}
