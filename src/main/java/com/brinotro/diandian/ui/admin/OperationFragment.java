/*
 * Builds the admin operations screen: a grid of five report tiles, each backed by a map holding an
 * image resource and a caption, plus a click handler that turns the tapped position into an
 * Intent. Four tiles open AdminReportActivity with the current restaurant's id, a report type and
 * a start/end time pair. Those pairs cover today, month-to-date, the current year or the last few
 * days. The detail tile opens ReportBillListActivity with no extras. The order in which tiles are
 * added is the position the switch relies on, so adding or reordering tiles means changing both
 * places.
 */
package com.brinotro.diandian.ui.admin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.brinotro.util.DateUtils;
import com.brinotro.diandian.MyApp;
import com.brinotro.diandian.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ValidFragment")
public final class OperationFragment extends Fragment{

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay even though it does nothing.
	 */
	public OperationFragment() {

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_operation, container, false);
		GridView gv = (GridView)view.findViewById(R.id.gvOperation);
		// Each map is one grid cell, and its index in this list is the position later passed to
		// onItemClick.
		ArrayList<Map<String, Object>> gvOperations = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> dreport = new HashMap<String, Object>();
		dreport.put("ItemImage", R.drawable.admin_report_daily);//加入图片
		dreport.put("ItemText", "日报表");
		gvOperations.add(dreport);
		
		Map<String, Object> mreport = new HashMap<String, Object>();
		mreport.put("ItemImage",  R.drawable.admin_report_monthly);
		mreport.put("ItemText", "月报表");
		gvOperations.add(mreport);
		
		Map<String, Object> yreport = new HashMap<String, Object>();
		yreport.put("ItemImage",  R.drawable.admin_report_yearly);
		yreport.put("ItemText", "年报表");
		gvOperations.add(yreport);

		/* 详情查询 */
        Map<String, Object> detailQuery = new HashMap<String, Object>();
        detailQuery.put("ItemImage", R.drawable.admin_report_detail_query);
        detailQuery.put("ItemText", "详情查询");
        gvOperations.add(detailQuery);
		
		/* 绩效报表 */
		Map<String, Object> achievementReport = new HashMap<String, Object>();
		achievementReport.put("ItemImage", R.drawable.admin_report_achievements);
		achievementReport.put("ItemText", "绩效报表");
		gvOperations.add(achievementReport);
		
		// SimpleAdapter pairs the two arrays by index: the "ItemImage" value, a drawable resource
		// id, goes to the view ItemImage, and the "ItemText" caption goes to ItemText.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), gvOperations,
				R.layout.admin_operator_gv_item, new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    // Shared by the daily, yearly and performance cases; each range is sent as a date
			    // plus a fixed time of day, giving "yyyy-MM-dd HH:mm:ss" text.
			    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			    MyApp app = (MyApp) getActivity().getApplication();
                // Read on every click, so the id is whatever restaurant the app's data store holds
                // at that moment.
                String restaurantId =  app.dataStore.getRestaurant().id;
                Intent intent = null;
				switch(position)
				{
				case 0:
					// 日报表
					intent = new Intent(getActivity(), AdminReportActivity.class);
					intent.putExtra("restaurantID", restaurantId);
					intent.putExtra("reportType", 0);
					// Both ends use today's date, so the range runs from midnight to the last
					// second of the current day.
					String currentDay = sdf.format(new Date());
					intent.putExtra("startTime", String.format("%s 00:00:00",currentDay));
					intent.putExtra("endTime", String.format("%s 23:59:59",currentDay));
					startActivity(intent);
					break;
				case 1:
					// 月报表
					intent = new Intent(getActivity(), AdminReportActivity.class);
					intent.putExtra("restaurantID", restaurantId);
					intent.putExtra("reportType", 1);
					
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);  
					// Month-to-date: a calendar set to now has its day of month set to 1, so on
					// day 17 the start is day 1 of this month at 00:00:00 and the end is day 17 at
					// 23:59:59.
					Date nowDate = Calendar.getInstance().getTime();  
					GregorianCalendar gcLast = (GregorianCalendar)Calendar.getInstance(); 
					gcLast.setTime(nowDate);  
					gcLast.set(Calendar.DAY_OF_MONTH, 1);//设置为1号,当前日期既为本月第一天  
					
					String day_first = sdf.format(gcLast.getTime());  
					intent.putExtra("startTime", day_first + " 00:00:00");
					
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);  
					Date endDate = Calendar.getInstance().getTime();  
					String day_end = sdf.format(endDate);  
					intent.putExtra("endTime", day_end + " 23:59:59");
					startActivity(intent);
					break;
				case 2:
					// 年报表
					intent = new Intent(getActivity(), AdminReportActivity.class);
					intent.putExtra("restaurantID", restaurantId);
					intent.putExtra("reportType", 2);
					
					// Both year bounds come from DateUtils for the calendar's current year and
					// then get fixed start and end times of day.
					Date startDate = DateUtils.startOfYear(Calendar.getInstance().get(Calendar.YEAR));
    				String year_start_string = sdf.format(startDate);
    				Date yearEndDate = DateUtils.endOfYear(Calendar.getInstance().get(Calendar.YEAR));
    				String year_end_string = sdf.format(yearEndDate);
					
					intent.putExtra("startTime", String.format("%s 00:00:00",year_start_string));
					intent.putExtra("endTime", String.format("%s 23:59:59",year_end_string));
					startActivity(intent);
					break;
				// Position 3 is the detail query tile; the bill list picks its own date range, so
				// no restaurant id or times are passed.
				case 3:
				    intent = new Intent(getActivity(), ReportBillListActivity.class);
		            startActivity(intent);
		            break;
				// Position 4 sends report type 3, because the detail tile at position 3 has no
				// report type.
				case 4:
					// 绩效报表
					intent = new Intent(getActivity(), AdminReportActivity.class);
					intent.putExtra("restaurantID", restaurantId);
					intent.putExtra("reportType", 3);
					
					Calendar c = Calendar.getInstance();
					// Going back three days and ending today gives four calendar days inclusive;
					// run on day 10, it covers days 7 through 10.
					c.add(Calendar.DAY_OF_MONTH, -3);
					Date d = c.getTime();
    				String beforeReportDay = sdf.format(d);
					
					String today = sdf.format(new Date());
					intent.putExtra("startTime", String.format("%s 00:00:00", beforeReportDay));
					intent.putExtra("endTime", String.format("%s 23:59:59", today));
					startActivity(intent);
					break;
				}
			}
			
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
