/*
 * Holds one page of a search's results: its row id, owning search id, page number and the from and
 * to bounds of that page. Setting the page derives the bounds from a fixed size of twenty, while
 * rows read from a cursor keep their stored bounds. The object can also be passed through a
 * Parcel, written and read field by field in the same order.
 */
package com.caldato.baseapp.sqlite.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PageModel implements Parcelable {
    private static final int PAGE_SIZE = 20;
    /**
     * Minus one until a stored row id is assigned.
     */
    private Long id = (long) -1;
    private Long searchID;
    private Long page;
    private Long from;
    private Long to;

    /**
     * Only for generateMapObject; the dummy page -1 gives from -40 and to -20, which the cursor
     * values then replace.
     */
    private PageModel() {
        this(-1, -1);
    }

    public PageModel(long searchID, long page) {
        this.setSearchID(searchID);
        this.setPage(page);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSearchID() {
        return searchID;
    }

    public void setSearchID(Long searchID) {
        this.searchID = searchID;
    }

    public Long getPage() {
        return page;
    }

    public void setPage(Long page) {
        this.page = page;
        // Pages count from one: page 3 gives from (3 - 1) * 20 = 40 and to 60. A null page throws
        // when it is unboxed here.
        from = (page - 1) * PAGE_SIZE;
        to = from + PAGE_SIZE;
    }

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public Long getTo() {
        return to;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public static PageModel generateMapObject(Cursor c) {
        PageModel res = new PageModel();
        res.setId(c.getLong(c.getColumnIndex("_id")));
        res.setSearchID(c.getLong(c.getColumnIndex("search_id")));
        res.setPage(c.getLong(c.getColumnIndex("page")));
        // Must come after setPage, because setPage recomputes the bounds; this order keeps the
        // stored columns as the final values.
        res.setFrom(c.getLong(c.getColumnIndex("fromIndex")));
        res.setTo(c.getLong(c.getColumnIndex("toIndex")));
        return res;
    }

    //---------------  Parcelable methods -----------------

    private PageModel(Parcel in) {
        // Reads in the order writeToParcel writes.
        id = in.readLong();
        searchID = in.readLong();
        page = in.readLong();
        from = in.readLong();
        to = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong takes a primitive, so every field must be non-null when the object is
        // parcelled.
        dest.writeLong(id);
        dest.writeLong(searchID);
        dest.writeLong(page);
        dest.writeLong(from);
        dest.writeLong(to);
    }

    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        public PageModel createFromParcel(Parcel in) {
            return new PageModel(in);
        }

        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };
}
