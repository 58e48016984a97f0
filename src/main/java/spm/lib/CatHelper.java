/*
 * Turns category JSON cached in SharedPref into lists of Cat for selection screens, and offers a
 * plain HTTP GET helper. Each list method reads a stored string, parses it with org.json, walks an
 * array and builds one Cat per entry, tagging its type and flagging a selected id where asked.
 * Most methods read the "category_list" key, getQualifications reads "preparing_fors" and
 * getTopCats reads "cat_list", so those strings must be saved beforehand. Parse errors are printed
 * and swallowed in place, so callers get whatever was built before the failure, possibly an empty
 * list.
 */
package spm.lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spm.models.Cat;

public class CatHelper {

    /**
     * Used only to reach SharedPref.
     */
    Context mContext;

    public CatHelper(Context c){
        mContext =  c;
    }

    public List<Cat> getPreparingFors(){
        // Expects an object with a "cats" array of objects that hold id, name and, optionally,
        // top_cat_id.
        String cat_list = SharedPref.get_string(mContext, "category_list");
        List<Cat> tcats = new ArrayList<Cat>();
        try {

            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("cats");
            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject cj = (JSONObject) top_cats.get(i);

                Cat c = new Cat();

                c.setCat_type("Cat");
                c.setId(cj.getInt("id"));
                c.setName(cj.getString("name"));

                // A missing or non-integer top_cat_id gives the category a parent id of -1 instead
                // of aborting the whole list.
                try {
                    c.setT_id(cj.getInt("top_cat_id"));
                } catch (Exception ex) {
                    c.setT_id(-1);
                }

                tcats.add(c);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return tcats;
    }



    public List<Cat> getQualifications(int top_cat_id){
        String cat_list = SharedPref.get_string(mContext, "preparing_fors");
        List<Cat> tcats = new ArrayList<Cat>();
        try {

            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("preparing_fors");

            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject js  = (JSONObject) top_cats.get(i);
                int id = js.getInt("id");

                // Only the entry whose id equals top_cat_id contributes, and each of its
                // qualifications is marked as having no next level.
                if(id == top_cat_id){
                    JSONArray cats = (JSONArray) js.get("qualifications");
                    for (int j = 0; j < cats.length(); j++) {
                        JSONObject cj = (JSONObject) cats.get(j);

                        Cat c = new Cat();

                        c.setCat_type("Qualification");
                        c.setId(cj.getInt("id"));
                        c.setName(cj.getString("name"));
                        c.has_next_level(false);
                        tcats.add(c);
                    }
                    // The loop stops at the first matching entry that yielded items. A match with
                    // an empty qualifications array lets the search go on to later entries with
                    // the same id.
                    if(tcats.size() > 0)
                        break;
                }

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return tcats;
    }




    /**
     * Returns the response body joined without line breaks. It returns an empty string if any
     * exception occurs, which is only logged, and the fixed text "Did not work!" when the entity
     * yields no stream.
     */
    public static String GET(String url){
        String result = "";
        try{

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
            InputStream inputStream = httpResponse.getEntity().getContent();

            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        }catch(Exception e){
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }

        return result;
    }


    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // Lines are concatenated with no separator, so a multi-line body loses its newlines.
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Finds the stored preparingfor_id in the "cats" list and returns that category's name with
     * every non-letter removed, so "Class 10 - Maths" gives "ClassMaths". It returns null if no
     * entry matches or parsing fails.
     */
    public String sub_channel(){
        int p_id = SharedPref.get_int(mContext, "preparingfor_id");
        String cat_list = SharedPref.get_string(mContext, "category_list");
        try {

            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("cats");
            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject cj = (JSONObject) top_cats.get(i);
                
                if(p_id == cj.getInt("id")){
                    return cj.getString("name").replaceAll("[^a-zA-Z]", "");
                }

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        return null;
    }



    /**
     * Same lookup and result as sub_channel, read from the same keys.
     */
    public String user_sub_channel(){
        int p_id = SharedPref.get_int(mContext, "preparingfor_id");
        String cat_list = SharedPref.get_string(mContext, "category_list");
        try {


            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("cats");
            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject cj = (JSONObject) top_cats.get(i);

                if(p_id == cj.getInt("id")){
                    return cj.getString("name").replaceAll("[^a-zA-Z]", "");
                }

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        return null;
    }

    /**
     * Unlike the other lists, this reads the "cat_list" key and catches only JSONException, so
     * other runtime errors, such as a failed cast, reach the caller.
     */
    public List<Cat> getTopCats(int selected_prep_for) {
        List<Cat> tcats = new ArrayList<Cat>();

        String cat_list = SharedPref.get_string(mContext, "cat_list");
        try {
            JSONObject top_cat_json = new JSONObject(cat_list);
            JSONArray top_cat_array = (JSONArray) top_cat_json.get("cats");

            for (int i = 0; i < top_cat_array.length(); i++) {
                JSONObject top_cat = (JSONObject) top_cat_array.get(i);

                Cat c = new Cat();
                c.setCat_type("TopCat");
                c.setId(top_cat.getInt("id"));
                c.setName(top_cat.getString("name"));
                // Only the entry whose id equals selected_prep_for is flagged; an id not in the
                // list leaves all entries unselected.
                if (top_cat.getInt("id") == selected_prep_for) {
                    c.set_selected(true);
                }

                tcats.add(c);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return tcats;
    }


    public List<Cat> getCats(int selected) {
        String cat_list = SharedPref.get_string(mContext, "category_list");
        List<Cat> tcats = new ArrayList<Cat>();
        try {

            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("cats");
            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject cj = (JSONObject) top_cats.get(i);

                Cat c = new Cat();
                c.setCat_type("Cat");
                c.setId(cj.getInt("id"));
                // The id is checked before the name is read, so an entry without a name aborts the
                // loop and drops it and every later entry.
                if(selected == cj.getInt("id")){
                    c.set_selected(true);
                }
                c.setName(cj.getString("name"));
                tcats.add(c);
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return tcats;
    }


    /**
     * Returns the "catcs" children of the category whose id is cat_id and flags the one equal to
     * selected. As in getQualifications, the search stops at the first match that yielded items.
     */
    public List<Cat>getCatcs (int cat_id, int selected){
        String cat_list = SharedPref.get_string(mContext, "category_list");
        List<Cat> tcats = new ArrayList<Cat>();
        try {
            JSONObject cjs = new JSONObject(cat_list);
            JSONArray top_cats = (JSONArray) cjs.get("cats");

            for (int i = 0; i < top_cats.length(); i++) {
                JSONObject catj = (JSONObject) top_cats.get(i);

                if(catj.getInt("id") == cat_id){
                    JSONArray jcatcs = (JSONArray) catj.get("catcs");
                    for (int j = 0; j < jcatcs.length(); j++) {
                        JSONObject cj = (JSONObject) jcatcs.get(j);

                        Cat c = new Cat();

                        c.setCat_type("Catc");
                        c.setId(cj.getInt("id"));
                        if(selected == cj.getInt("id")) {
                            c.set_selected(true);
                        }
                        c.setName(cj.getString("name"));
                        tcats.add(c);
                    }
                    if(tcats.size() > 0)
                        break;
                }

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return tcats;

    }
}
