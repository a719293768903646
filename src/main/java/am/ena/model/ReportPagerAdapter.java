/*
 * Backs a five-page ViewPager in which each page is a ListView fed by its own MeterAdapter, held
 * in a static list that getAdapter exposes to other code. allItems keeps the unfiltered contents
 * of page 1, so filterByType can narrow that page and later widen it again. changeItemStatus moves
 * an item, found by id on page 0, from one page to another and updates its status, while addItem
 * appends to pages 0 and 2. After such changes checkEmptyLists stores an empty server address once
 * pages 1 to 3 are all empty, and a long press on any row opens ActivityReportInfo for that item.
 */
package am.ena.model;

import am.ena.smartmeter.ActivityReportInfo;
import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.R;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ReportPagerAdapter extends PagerAdapter {

     /**
      * Static, so getAdapter works without an instance, but each new ReportPagerAdapter replaces
      * the list for every caller; before the first construction it is null.
      */
     private static ArrayList<MeterAdapter> adapters;
    private final Context context;
    private final String tag = getClass().getSimpleName();
    private final ArrayList<Meter> allItems;


    /**
     * Adapter index i receives child i+1, so child1 becomes page 0 and child5 page 4; allItems
     * copies child2's elements into its own list.
     */
    public ReportPagerAdapter(Context context, ArrayList<Meter> child1, ArrayList<Meter> child2, ArrayList<Meter> child3, ArrayList<Meter> child4, ArrayList<Meter> child5) {
        this.context = context;
        allItems = new ArrayList<>();
        adapters = new ArrayList<>();
        adapters.add(new MeterAdapter(context, child1));
        adapters.add(new MeterAdapter(context, child2));
        adapters.add(new MeterAdapter(context, child3));
        adapters.add(new MeterAdapter(context, child4));
        adapters.add(new MeterAdapter(context, child5));
        allItems.addAll(child2);

    }

    /**
     * pos selects the page adapter and i the row. The pressed row's layerRoot gets a new
     * background and the Meter goes out as the "class" extra; from Lollipop on, layerRoot is
     * shared with the new screen under the transition name "info", which needs context to be the
     * MainActivity.
     */
    private void openReport(View view, int pos, int i) {
        RelativeLayout layerRoot = view.findViewById(R.id.layerRoot);
        layerRoot.setBackground(ContextCompat.getDrawable(context, R.drawable.border_shadow2));
        Intent intent = new Intent(context, ActivityReportInfo.class);
        intent.putExtra("class", adapters.get(pos).getItemAt(i));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((MainActivity) context, new Pair<View, String>(layerRoot, "info"));
            context.startActivity(intent, options.toBundle());
        } else
            context.startActivity(intent);
    }

    public static MeterAdapter getAdapter(int i) {
        return adapters.get(i);
    }

    /**
     * Every case inflates the same page layout, binds the adapter at pos and inserts the page at
     * child index 0 of the pager; the returned page view is the key that isViewFromObject and
     * destroyItem later receive.
     */
    @Override
    public Object instantiateItem(View view, int pos) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (pos) {
            case 0:
                View page0 = inflater.inflate(R.layout.pageview, null);
                ListView listView0 = page0.findViewById(R.id.list_output);
                listView0.setAdapter(adapters.get(0));
                // The lambda captures pos, so each page opens items from its own adapter;
                // returning true consumes the long press.
                listView0.setOnItemLongClickListener((adapterView, view1, i, l) -> {
                    openReport(view1, pos, i);
                    return true;
                });

                listView0.setOnTouchListener(new ListTouchListener(context));
                ((ViewPager) view).addView(page0, 0);
                return page0;
            case 1:
                View page1 = inflater.inflate(R.layout.pageview, null);
                ListView listView1 = page1.findViewById(R.id.list_output);
                listView1.setAdapter(adapters.get(1));
                listView1.setOnItemLongClickListener((adapterView, view1, i, l) -> {
                    openReport(view1, pos, i);
                    return true;
                });
                listView1.setOnTouchListener(new ListTouchListener(context));
                ((ViewPager) view).addView(page1, 0);
                return page1;

            case 2:
                View page2 = inflater.inflate(R.layout.pageview, null);
                ListView listView2 = page2.findViewById(R.id.list_output);
                listView2.setAdapter(adapters.get(2));
                listView2.setOnItemLongClickListener((adapterView, view1, i, l) -> {
                    openReport(view1, pos, i);
                    return true;
                });
                listView2.setOnTouchListener(new ListTouchListener(context));
                ((ViewPager) view).addView(page2, 0);
                return page2;

            case 3:
                View page3 = inflater.inflate(R.layout.pageview, null);
                ListView listView3 = page3.findViewById(R.id.list_output);
                listView3.setAdapter(adapters.get(3));
                listView3.setOnItemLongClickListener((adapterView, view1, i, l) -> {
                    openReport(view1, pos, i);
                    return true;
                });
                listView3.setOnTouchListener(new ListTouchListener(context));
                ((ViewPager) view).addView(page3, 0);
                return page3;

            case 4:
                View page4 = inflater.inflate(R.layout.pageview, null);
                ListView listView4 = page4.findViewById(R.id.list_output);
                listView4.setAdapter(adapters.get(4));
                listView4.setOnItemLongClickListener((adapterView, view1, i, l) -> {
                    openReport(view1, pos, i);
                    return true;
                });
                listView4.setOnTouchListener(new ListTouchListener(context));
                ((ViewPager) view).addView(page4, 0);
                return page4;

            default:
                // getCount is fixed at five, so the pager never requests this position.
                return R.layout.pageview;
        }
    }


    /**
     * Pages 0 and 4 are ignored; only when pages 1, 2 and 3 all have zero items is the stored
     * server address set to empty.
     */
    public void checkEmptyLists() {
        if (adapters.get(1).getCount() == 0 && adapters.get(2).getCount() == 0 && adapters.get(3).getCount() == 0)
            MyApp.settings.setServerAddress("");
    }


    /**
     * For i of 1, 2 or 3, keeps the page-1 items whose task type equals i; any other i restores
     * the whole set. For example, task types [1, 2, 2] filtered with 2 leave two items. The result
     * replaces page 1's list, while allItems stays whole for the next call.
     */
    public void filterByType(int i) {
        ArrayList<Meter> newData = new ArrayList<>();
        for (int j = 0; j != allItems.size(); j++) {
            if (i == 1) {
                if (allItems.get(j).getTaskType() == 1)
                    newData.add(allItems.get(j));
            } else if (i == 2) {
                if (allItems.get(j).getTaskType() == 2)
                    newData.add(allItems.get(j));
            } else if (i == 3) {
                if (allItems.get(j).getTaskType() == 3)
                    newData.add(allItems.get(j));
            } else {
                newData.addAll(allItems);
                // addAll has already copied everything on the first pass, so the loop stops there.
                break;
            }
        }
        adapters.get(1).setItems(newData);

    }

    /**
     * newType and oldType are page indexes that also serve as the status value. The item is looked
     * up by id on page 0, given status newType, removed from page oldType and, unless page newType
     * already holds that id, appended there as page 0's instance. For example, newType 3, oldType
     * 1 and id 7 set item 7's status to 3, drop it from page 1 and allItems, and add it to page 3.
     * An id missing from page 0 moves nothing, yet the adapters are still refreshed.
     */
    public void changeItemStatus(int newType, int oldType, int id) {
        Log.e(tag, "changeItemStatus oldType = " + oldType);
        for (int j = 0; j != adapters.get(0).getItems().size(); j++) {
            if (adapters.get(0).getItemAt(j).getId() == id) {
                adapters.get(0).getItemAt(j).setStatus(newType);
                // allItems holds the same instances as adapter 1, so the item is removed by
                // instance, which also holds while page 1 is filtered.
                for (int k = 0; k != adapters.get(oldType).getItems().size(); k++) {
                    if (adapters.get(oldType).getItemAt(k).getId() == id) {
                        if (oldType == 1) {
                            allItems.remove(adapters.get(oldType).getItemAt(k));
                        }
                        // Only the first entry with that id is removed.
                        adapters.get(oldType).getItems().remove(k);
                        break;
                    }
                }

                boolean b = false;

                // If page newType already holds the id, only its status is updated, so the item is
                // never added twice.
                for (int k = 0; k != adapters.get(newType).getItems().size(); k++) {
                    if (adapters.get(newType).getItemAt(k).getId() == id) {
                        adapters.get(newType).getItemAt(k).setStatus(newType);
                        b = true;
                        break;
                    }
                }

                if (!b) {
                    adapters.get(newType).getItems().add(adapters.get(0).getItemAt(j));
                    // New page-1 items also enter allItems so a later filter keeps them.
                    if (newType == 1)
                        allItems.add(adapters.get(0).getItemAt(j));
                }
                break;
            }
        }
        // All three touched pages are redrawn, and the empty-page check runs, even when no item
        // matched.
        adapters.get(0).notifyDataSetChanged();
        adapters.get(newType).notifyDataSetChanged();
        adapters.get(oldType).notifyDataSetChanged();

        checkEmptyLists();
    }

    /**
     * The same instance goes to pages 0 and 2; page 1 and allItems are left alone, so filterByType
     * will not see it.
     */
    public void addItem(Meter item) {
        adapters.get(0).getItems().add(item);
        adapters.get(2).getItems().add(item);
        adapters.get(0).notifyDataSetChanged();
        adapters.get(2).notifyDataSetChanged();
        checkEmptyLists();
    }

    /**
     * object is the page view returned by instantiateItem, so removing it detaches exactly that
     * page.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }


    /**
     * Replaces each page's list in argument order; child2 also replaces allItems.
     */
    public void setData(ArrayList<Meter> child1, ArrayList<Meter> child2, ArrayList<Meter> child3, ArrayList<Meter> child4, ArrayList<Meter> child5) {
        Log.e(tag, "child2 = " + child2.size());
        adapters.get(0).setItems(child1);
        adapters.get(1).setItems(child2);
        adapters.get(2).setItems(child3);
        adapters.get(3).setItems(child4);
        adapters.get(4).setItems(child5);
        // Clearing and refilling keeps allItems a separate list; any earlier filter is dropped
        // because adapter 1 now holds the full child2.
        allItems.clear();
        allItems.addAll(child2);
        checkEmptyLists();
    }

    /**
     * Identity comparison works because instantiateItem returns the page view itself.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        // Always five, the number of adapters the constructor creates.
        return adapters.size();
    }

    public int getItemCountOf(int i) {
        return adapters.get(i).getCount();
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state to restore.
        return null;
    }
}
