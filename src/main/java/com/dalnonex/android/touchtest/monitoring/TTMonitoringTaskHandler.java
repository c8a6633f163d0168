/*
 * Drives a device monitoring session. It takes a metric list from the MetricData XML in the
 * session attributes or from a startMonitoring task, builds one monitor per recognized metric
 * name, and starts a TTDataTransporter thread. getMonitoringData is then polled; under a shared
 * lock it returns one demographics JSON when pending, followed by a small JSON string for each
 * monitor whose sample interval has passed. The flags and the monitor map are static, so every
 * handler instance shares one session state, and stopMonitoring only clears the flag that gates
 * output.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TTMonitoringTaskHandler implements TTTaskHandler {

	/**
	 * Supplies SessionID for teardown and configures each transporter thread started by
	 * startMonitoring.
	 */
	private Map<String, String> settings;
	private static boolean monitoring = false;
	/**
	 * Set only when monitoring starts from session attributes; getMonitoringData then sends
	 * demographics once and clears it.
	 */
	private static boolean demographicsPending = false;
	/**
	 * Metric name to monitor. createMonitors replaces the whole map, and it is read and written
	 * only while holding lock.
	 */
	private static Map<String, TTMetricMonitorBase> monitors = null;
	private static final Object lock = new Object();
	
	// Maximum time limit to get the devices location (in milliseconds). 5 seconds.
	private static int locationTimeoutMillis = 5000;
	
	public TTMonitoringTaskHandler(Map<String, String> settings) {
		this.settings = settings;
	}	
	
	/**
	 * Expects a JSON array of strings, each itself a JSON object with a name and a value. The
	 * first element whose name equals MetricData, ignoring case, supplies the XML. An element
	 * without a name throws JSONException, which is logged, and nothing starts. A missing or empty
	 * value also leaves monitoring off.
	 */
	@Override
	public void initWithSessionAttributes(String strSessionAttributes) {
		try {
			String metricsXml = null;
			JSONArray arrSessionAttributesJson = new JSONArray(new JSONTokener(strSessionAttributes));
				
			for(int attrCount = 0; attrCount < arrSessionAttributesJson.length(); attrCount++) {
				String attr = arrSessionAttributesJson.getString(attrCount);
				JSONObject attrJson = new JSONObject(new JSONTokener(attr));
				if(attrJson.getString("name").equalsIgnoreCase("MetricData")) {
					metricsXml = attrJson.getString("value");
					break;
				}
			}
			
			if((metricsXml != null) && (metricsXml.isEmpty() == false)) {
				Map<String, Object> taskData = parseMetricDataXml(metricsXml);
				demographicsPending = true;
				startMonitoring(settings, taskData);
			}
		} catch (JSONException e) { 
			TTLog.log("Exception received from initWithSessionAttributes method: ", e);
		}
	}
	
	/**
	 * Turns every Metric element into a map holding only its metric and sampleRate attributes,
	 * matched ignoring case but stored under those exact keys. For example, <Metric
	 * METRIC="MobileCPU" samplerate="2000"/> gives {metric=MobileCPU, sampleRate=2000}. A parse
	 * error is logged, and the metrics gathered so far are still returned under the metrics key.
	 */
	private Map<String, Object> parseMetricDataXml(String metricsXml) {
		ArrayList<Map<String, String>> metricList = new ArrayList<Map<String, String>>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Reject DOCTYPE declarations so no external entities get resolved.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Used only when the parser rejects the feature: entity references are then left
			// unexpanded.
			dbf.setExpandEntityReferences(false);
		}
		
		try {
	        DocumentBuilder dBuilder = dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(metricsXml));
	        Document doc = dBuilder.parse(is);

	        NodeList metricNodes = doc.getElementsByTagName("Metric");
	        
	        for (int i=0; i < metricNodes.getLength(); i++) {
	        	Map<String, String> metric = new LinkedHashMap<String, String>();
	        	Node node = metricNodes.item(i);
	        	
	        	NamedNodeMap attrNodes = node.getAttributes();
	        	
	        	for(int attrCount = 0 ; attrCount < attrNodes.getLength(); attrCount++) {
	        		String nodeName = attrNodes.item(attrCount).getNodeName();
	        		String nodeValue = attrNodes.item(attrCount).getNodeValue();
	        		
	        		if(nodeName.equalsIgnoreCase("metric"))
	        			metric.put("metric", nodeValue);
	        		else if(nodeName.equalsIgnoreCase("sampleRate"))
	        			metric.put("sampleRate", nodeValue);
	        	}
	        	
	        	metricList.add(metric);
	        }
	        
	    } catch (Exception e) {
	    	TTLog.log("Exception received from parseMetricDataXml method: ", e);
	    }
	    
		Map<String, Object> taskData = new HashMap<String, Object>();
		taskData.put("metrics", metricList);
		return taskData;
	}

	/**
	 * Unknown task names return null. startMonitoring expects task data with a metrics list in the
	 * shape parseMetricDataXml builds.
	 */
	@Override
	public Map<String, Object> handleTask(String strTaskName, Task task) {
		
		if(strTaskName.equalsIgnoreCase("startMonitoring")) {
			TTLog.log("Starting the Monitoring session.");
			Map<String, Object> taskData = (Map<String, Object>)task.getData();
			startMonitoring(settings, taskData);
			return null;
		}else if(strTaskName.equalsIgnoreCase("stopMonitoring")) {
			TTLog.log("Stopping the Monitoring session.");
			stopMonitoring();
			return null;
		}else if(strTaskName.equalsIgnoreCase("getDemographics")) {
			return getDemographics();
		}
		
		return null;
	}

	/**
	 * Drops this session from the shared dictionary before handing control to the device agent
	 * launcher.
	 */
	@Override
	public void handleTerminate() {
		String sessionID = settings.get("SessionID");
		TTSessionDictionary.getSharedManager().removeObjectForKey(sessionID);
		
		TTLog.log("Terminating the recording session. This may cause the app to exit.");
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TouchTestCache.getInstance().getActivity());
	}
	
	/**
	 * Serves both the getDemographics task and the first monitoring push. The processors array
	 * repeats the same model and speed once per reported CPU. Memory is the TTDevice value times
	 * 1000, as a string. Location is added only if a fix arrives within the timeout, so this call
	 * can block for several seconds.
	 */
	public static Map<String, Object> getDemographics() {
		Map<String, Object> demographics = new HashMap<String, Object>();
		
		String manufacturer = TTDevice.deviceCPUModel();
		int cpuCount = TTDevice.deviceCPUCount();
		int cpuMHz = TTDevice.deviceCPUSpeed();
		
		TTLog.log("CPU Model: " + manufacturer);		
		TTLog.log("CPU Count: " + cpuCount);		
		TTLog.log("CPU Speed: " + cpuMHz + " MHz");
		
		HashMap<String, String> cpu[] = new HashMap[cpuCount];
		
		for(int i = 0; i < cpuCount; i++) {
			HashMap<String, String> processor = new HashMap<String, String>();
			processor.put("model", manufacturer);
			processor.put("mhz", String.valueOf(cpuMHz));
			
			cpu[i] = processor;
		}
		
		demographics.put("processors", cpu);
		
		String version = "Version " + Build.VERSION.RELEASE;
		TTLog.log("OS Version: " + version);		
		Map<String, String> name = new HashMap<String, String>();
		name.put("id", "Android");
		name.put("releaseName", version);
		
		demographics.put("operatingSystem", name);

		String memorySize = String.valueOf(TTDevice.deviceMemorySize() * 1000L);
		TTLog.log("Memory Size: " + memorySize + " Bytes");
		demographics.put("memory", memorySize);
		
		Location location = getDeviceLocation();
		if(location != null) {
			TTLog.log("Location: " + location);
			Map<String, String> loc = new HashMap<String, String>();
			loc.put("latitude", String.valueOf(location.getLatitude()));
			loc.put("longitude", String.valueOf(location.getLongitude()));
			demographics.put("location", loc);
		}

		Map<String, Object> deviceInfo = new HashMap<String, Object>();
		deviceInfo.put("demographics", demographics);
		
		deviceInfo.put("@class", "com.dalnonex.web.concerto.deviceagent.MonitorResponse");

		return deviceInfo;
	}
		
	/**
	 * Returns null when the GPS provider is off or no fix arrives in time. It polls a one-shot
	 * TTLocationMonitor once per second and leaves the loop only after the elapsed time passes
	 * 5000 ms, so a missing fix costs roughly five to six seconds.
	 */
	private static Location getDeviceLocation() {
		Location location = null;
		
		LocationManager locationManager = (LocationManager) TouchTestCache.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean locControlEnabled = false;
		
		try {
			locControlEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			TTLog.log("Exception while checking if Location access is allowed.", e);
		}

		if(locControlEnabled) {
			// Create a temporary TTLocationMonitor for a one-time reading.
			TTLocationMonitor tempLocMonitor = null;
			
			try {
				tempLocMonitor = new TTLocationMonitor(-1);
				
			    long timeStart = System.currentTimeMillis();
			    boolean locationRetrieved = false;
				
				while(!locationRetrieved) {
			    	long timeNow = System.currentTimeMillis();
			    	long elapsedTime = timeNow - timeStart;
			    	
					location = tempLocMonitor.getLocation();
					if(location != null) {
						locationRetrieved = true;
					} else if(elapsedTime > locationTimeoutMillis) {
						break;
					}
					else {
						Thread.sleep(1000);
					}
				}
			} catch (Exception e) {
				TTLog.log("Exception from getLocation method: ", e);
				return location;
			}
		}

		return location;		
	}

	/**
	 * Dispatches on exact runtime class. String values are copied, HashMap values recurse, and
	 * HashMap arrays become arrays of objects. Values of any other class, including LinkedHashMap
	 * or boxed numbers, are skipped without error; getDemographics builds only these three kinds.
	 */
	private static JSONObject toJson(Map<String, Object> map) throws JSONException {
	    JSONObject obj = new JSONObject();
	    
	    Iterator<String> keys = map.keySet().iterator();
	    while(keys.hasNext()) {
	        String key = keys.next();
	        Object valObj = map.get(key);
	        
	        if(valObj.getClass().equals(String.class)) {
	        	obj.put(key, valObj);
	        }
	        else if(valObj.getClass().equals(HashMap.class)) {
	        	JSONObject subObj = toJson((Map<String, Object>)valObj);
	        	obj.put(key, subObj);
	        }
	        else if(valObj.getClass().equals(HashMap[].class)) {
	        	HashMap<String, String> hashArr[] = (HashMap[])valObj;
	        	
	        	JSONArray jsonArr = new JSONArray();
	        	for(int i=0; i< hashArr.length; i++) {
	        		JSONObject subObj = toJson((Map) hashArr[i]);
	        		jsonArr.put(subObj);
	        	}
	        	
	        	obj.put(key, jsonArr);
	        }
	    }
	    
	    return obj;
	}
	
	/**
	 * The transporter thread starts before the monitors exist. Because the flag is raised last,
	 * getMonitoringData emits nothing until both the map and the flag are in place.
	 */
	public static void startMonitoring(Map<String, String> settings, Map<String, Object> taskData) {
		TTDataTransporter dataTransporter = new TTDataTransporter(settings, "Monitor");
		new Thread(dataTransporter).start();
		
		ArrayList<LinkedHashMap<String, String>> metricList = (ArrayList<LinkedHashMap<String, String>>)taskData.get("metrics");
		createMonitors(metricList);
		monitoring = true;
	}
	
	/**
	 * Clears only the flag. The monitors stay in the map, so getMonitoringData returns an empty
	 * collection until startMonitoring runs again.
	 */
	public static void stopMonitoring() {
		if(monitoring == true) {
			monitoring = false;
		}
	}

	/**
	 * Holds lock for the whole call, so slow work blocks createMonitors: gathering demographics
	 * and each monitor read, where the CPU read alone sleeps 360 ms. demographicsPending is
	 * cleared before the slow call, so demographics go out at most once per start.
	 */
	public static Collection<Object> getMonitoringData() {
		synchronized(lock) {

			Collection<Object> monitorData = new ArrayList<Object>();
			
			if(monitoring && monitors != null) {
				if(demographicsPending) {
					// Getting demographics involves blocking calls, like getting the phone location, etc...
					demographicsPending = false;
					Map<String, Object> demographicsMap = getDemographics();
					
					JSONObject demographicsJson = null;
					
					try {
						demographicsJson = toJson(demographicsMap);
						monitorData.add(demographicsJson.toString());
					} catch (JSONException e) {
						TTLog.log("Exception received from getMonitoringData method: ", e);
					}
				}
				
				Iterator<String> metricKeys = monitors.keySet().iterator();    	    
				while(metricKeys.hasNext()) {
					String metricName = metricKeys.next();
					TTMetricMonitorBase metricMonitor = monitors.get(metricName);
		
					// sampleRate is compared against milliseconds. With sampleRate 1000 and the
					// last sample at 10000, a poll at 10800 skips the metric, and a poll at 11000
					// emits it and restarts the interval.
					if((System.currentTimeMillis() - metricMonitor.lastTimeMillis) >= metricMonitor.sampleRate) {
						metricMonitor.lastTimeMillis = System.currentTimeMillis();
						// The JSON text is built by concatenation, for example { "MobileCPU" :
						// "25.0" }, with the value inserted as returned.
						monitorData.add("{ \"" + metricName + "\" : \"" + metricMonitor.getMetricData() + "\" }");
					}
				}
			}
			
			return monitorData;
		}
	}
	
	/**
	 * Replacing the map drops monitors from an earlier start from polling. A metric without
	 * sampleRate becomes the string "null", and parseDouble throws NumberFormatException out of
	 * this method.
	 */
	private static void createMonitors(ArrayList<LinkedHashMap<String, String>> metrics) {
		synchronized(lock) {
			monitors = new HashMap<String, TTMetricMonitorBase>();
			
			Iterator<LinkedHashMap<String, String>> itr = metrics.iterator();
			
			while(itr.hasNext()) {
				Map<String, String> metricMap = itr.next();
				addMonitor(metricMap.get("metric"), Double.parseDouble(String.valueOf(((Map<String, ?>)metricMap).get("sampleRate"))));
			}
		}
	}
	
	/**
	 * Names match ignoring case, but the map is keyed by the name as given. A later entry with the
	 * same exact name replaces the earlier one, and unrecognized names add nothing.
	 */
	private static void addMonitor(String monitorName, double sampleRate) {
		TTMetricMonitorBase monitor = null;
		
		if(monitorName.equalsIgnoreCase("MobileBattery")) {
			monitor = new TTBatteryMonitor(sampleRate);
		} else if(monitorName.equalsIgnoreCase("MobileCPU")) {
			monitor = new TTCPUMonitor(sampleRate);
		} else if(monitorName.equalsIgnoreCase("MobileMemory")) {
			monitor = new TTMemoryMonitor(sampleRate);
		} else if(monitorName.equalsIgnoreCase("MobileLocation")) {
			monitor = new TTLocationMonitor(sampleRate);
		} else if(monitorName.equalsIgnoreCase("MobileNetworkBytesRecvd")) {
			monitor = new TTNetworkBytesRecvdMonitor(sampleRate);
		} else if(monitorName.equalsIgnoreCase("MobileNetworkBytesSent")) {
			monitor = new TTNetworkBytesSentMonitor(sampleRate);
		} else {
			return;
		}

		monitors.put(monitorName, monitor);
	}
}
