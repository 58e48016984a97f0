/*
 * Mutable list entry in which next_level starts true and selected starts false until
 * has_next_level and set_selected change them. Only id and name can be read back. cat_type and
 * t_id are write-only here.
 */
package spm.models;

/** One entry of a category list: an exam, a category or a qualification. */
public class Cat {
    private int id;
    private String name;
    private String cat_type;
    private int t_id;
    private boolean next_level = true;
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCat_type(String cat_type) {
        this.cat_type = cat_type;
    }

    public void setT_id(int t_id) {
        this.t_id = t_id;
    }

    public void has_next_level(boolean next_level) {
        this.next_level = next_level;
    }

    public void set_selected(boolean selected) {
        this.selected = selected;
    }
}
