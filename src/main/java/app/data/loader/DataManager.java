/*
 * Loads one transit data set from a set of binary files into parallel arrays and maps, then
 * answers lookups and runs one relaxation step of a shortest-path search over them. The
 * constructor reads the data set's folder prefix from the configuration and calls the loaders in a
 * fixed order, because later files refer to earlier ones: routes need the line count, and links
 * need node-to-station data, the station map and the special routes. The route graph is held in
 * compressed adjacency form: nodeLinkStart and nodeLinkCount pick a slice of nodeLinks, whose
 * entries index the parallel link arrays. Subclasses supply the streams through openStream, and
 * station names are read lazily from a strings file on first use.
 */
package app.data.loader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.favourites.ConfigManager;
import app.map.overlay.Point2;
import app.support.DataInputBuffer;
import app.support.Logger;
import app.transit.client.core.data.stations.WalkingConnection;

import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.isubway.model.datamanager.RouteNodeBase;

public abstract class DataManager {
    /**
     * Stations keyed by their assigned station id as read from stations.dat; a repeated id
     * replaces the earlier entry.
     */
    public final HashMap<Integer, StationInfo> stations;
    public final HashMap<Integer, StationInfo> stationCache;
    /**
     * Indexed by each point of interest's code, so codes must lie below the count in pois.dat;
     * unused slots stay null.
     */
    public PointOfInterest[] pointsOfInterest;
    public int lineCount;
    /**
     * Indexed by line code rather than file order; loadRoutes treats the last slot as the line of
     * the special routes.
     */
    public Line[] lines;
    /**
     * Indexed by route index; a node's entry in nodeRoutes and a link's entry in linkRoute both
     * point here.
     */
    public LinkInfo[] routes;
    public byte[] nodeRoutes;
    /**
     * linkRoute, linkFrom, linkTo, linkCost and linkZone are parallel arrays indexed by link id;
     * linkFrom and linkTo hold node indexes, and relaxLinks treats a linkRoute of -1 as a link
     * with no route entry.
     */
    public short[] linkRoute;
    public short[] linkFrom;
    public short[] linkTo;
    public short[] linkCost;
    /**
     * Per node, the id of the station it belongs to; stations list their own nodes in nodeIndexes.
     */
    public short[] nodeStations;
    /**
     * Node i's links are nodeLinks[nodeLinkStart[i]] through nodeLinks[nodeLinkStart[i] +
     * nodeLinkCount[i] - 1]; each entry is a link id.
     */
    public short[] nodeLinkStart;
    public byte[] nodeLinkCount;
    public short[] nodeLinks;
    public short[] linkZone;
    public TimeZoneFlags[] timeZones;
    /**
     * directionIds and directionNames are parallel, in file order.
     */
    public short[] directionIds;
    public String[] directionNames;
    /**
     * Holds the flags value of the time zone marked default, not its index in timeZones.
     */
    public int defaultTimeZone;
    
    /**
     * Built on the first call to getActiveLines and reused afterwards.
     */
    public ArrayList<Line> activeLines;
    /**
     * Routes whose line id is the last slot of lines; created in loadRoutes and filled in by
     * loadLinks.
     */
    public ArrayList<RouteLink> specialRoutes;
    /**
     * One WalkingConnection per special route, appended at the end of loadLinks.
     */
    public final ArrayList<WalkingConnection> walkingLinks = new ArrayList<WalkingConnection>();
    /**
     * Filled from station_codes.dat in file order; getStationDisplayName matches each entry's
     * lineId against a station id.
     */
    public final ArrayList<LineCode> stationCodes;
    public int dataSetIndex = 0;
    /**
     * The whole contents of strings.dat, loaded by the first readString call.
     */
    public DataInputBuffer stringData;
    /**
     * The first short of the entry most recently read by readString.
     */
    public int lastStringLength;
    /**
     * Used as a plain prefix for every file name, so it must end with whatever separator
     * openStream expects.
     */
    public final String dataLocation;
    /**
     * Id of the last station flagged as home in stations.dat; stays 0 if none is flagged.
     */
    public int homeStation;

    /**
     * Builds the empty collections, looks up the folder for data set dataSetIndex and loads every
     * file. openStream is called from here, during superclass construction, so a subclass's
     * implementation cannot rely on fields that the subclass's own constructor sets.
     */
    public DataManager( int dataSetIndex ) {
        super();
        
        this.stations = new HashMap<Integer, StationInfo>();
        this.stationCache = new HashMap<Integer, StationInfo>();
        this.stationCodes = new ArrayList<LineCode>();
        this.lines = null;
        this.routes = null;
        this.nodeStations = null;
        this.nodeRoutes = null;
        this.nodeLinkStart = null;
        this.nodeLinkCount = null;
        this.nodeLinks = null;
        this.linkFrom = null;
        this.linkTo = null;
        this.linkRoute = null;
        this.linkCost = null;
        this.linkZone = null;
        this.timeZones = null;
        this.directionIds = null;
        this.directionNames = null;
        
        this.dataSetIndex = dataSetIndex;
        
        // A missing config entry or key is only printed, leaving dataLocation null.
        ConfigManager cm = ConfigManager.getInstance();
        
        String dl = null;
        
        try {
            JSONArray configDatasets = cm.maps;
            
            JSONObject configDataset = configDatasets.getJSONObject( this.dataSetIndex );
            
            dl = configDataset.getString( "dataLocation" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        this.dataLocation = dl;
        
        // Order matters: loadRoutes reads lines.length, and loadLinks reads nodeStations, the
        // station map and specialRoutes, so lines, routes, stations and nodes must come first. An
        // IOException thrown by any loader, such as from openStream, skips every loader after it.
        try {
            this.loadLines();
            this.loadTimeZones();
            this.loadRoutes();
            this.loadStations();
            this.loadNodes();
            this.loadLinks();
            this.loadDirections();
            this.loadPois();
            this.loadStationCodes();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads lines.dat: a short count, then one record per line, stored at the slot named by the
     * record's code rather than at position i. A read error part way through still installs the
     * array, with null slots for records not reached.
     */
    public final void loadLines() throws IOException {
        InputStream is = this.openStream( this.dataLocation + "lines.dat" );
        
        if( is != null ) {
            DataInputStream dis = new DataInputStream( is );
            
            Line[] lines = null;
            try {
                int n = (int) dis.readShort();
                
                lines = new Line[ n ];
                
                for( int i = 0; i < n; i++ ) {
                    short code = dis.readShort();
                    String name = dis.readUTF();
                    // OR-ing in 0xff000000 sets the top byte, so a color stored without alpha
                    // comes out fully opaque when read as ARGB.
                    int color = dis.readInt() | 0xff000000;
                    int textColor = dis.readInt() | 0xff000000;
                    // waterMark is read only to move past it; it is not passed to Line.
                    String waterMark = dis.readUTF();
                    short symbolCode = dis.readShort();
                    boolean darkText = dis.readBoolean();
                    boolean underground = dis.readBoolean();
                    boolean active = dis.readBoolean();
                    byte serviceType = dis.readByte();
                    String lineSymbol = dis.readUTF();
                    String serverId = dis.readUTF();
                    
                    lines[ code ] = new Line( name, color, textColor, symbolCode, darkText, underground, active,
                                    serviceType, lineSymbol, code, serverId );
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
            
            // If even the count could not be read, lines becomes null here while lineCount keeps
            // its earlier value.
            this.lines = lines;
            
            if( this.lines != null ) {
                this.lineCount = this.lines.length;
            }
        }
    }
    
    /**
     * Reads direction.dat as a count followed by id and name pairs; a FileNotFoundException from
     * openStream is logged and the arrays stay null.
     */
    public final void loadDirections() throws IOException {
        InputStream is;
        
        try {
            is = this.openStream( this.dataLocation + "direction.dat" );
            
            // A null stream is treated as an absent file, leaving the arrays unchanged.
            if( is == null ) {
                return;
            }
            
            DataInputStream dis = new DataInputStream( is );
            
            try {
                short n = dis.readShort();
                
                this.directionIds = new short[ n ];
                this.directionNames = new String[ n ];
                
                for( short i = 0; i < n; i++ ) {
                    this.directionIds[ i ] = dis.readShort();
                    this.directionNames[ i ] = dis.readUTF();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } catch ( FileNotFoundException e ) {
            Logger.error( "DataManager", "Directions file not present" );
        }
    }
    
    /**
     * Reads link.dat into the parallel link arrays and completes each special route from the link
     * that uses it. Each record starts with its own link id k, so records may come in any order
     * but every k must be below the count.
     */
    public final void loadLinks() throws IOException {
        InputStream is = this.openStream( this.dataLocation + "link.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            short n = dis.readShort();
            
            Logger.debug( "DataManager", "reading " + n + " links" );
            
            this.linkFrom = new short[ n ];
            this.linkTo = new short[ n ];
            this.linkRoute = new short[ n ];
            this.linkCost = new short[ n ];
            this.linkZone = new short[ n ];
            
            for( short i = 0; i < n; i++ ) {
                short k = dis.readShort();
                
                this.linkFrom[ k ] = dis.readShort();
                this.linkTo[ k ] = dis.readShort();
                this.linkRoute[ k ] = dis.readShort();
                this.linkCost[ k ] = dis.readShort();
                this.linkZone[ k ] = dis.readShort();
                
                // Linear scan of specialRoutes for every link; a route used by several links ends
                // up holding the values of the last one read.
                for( RouteLink rl : this.specialRoutes ) {
                    if( rl.lineCode == this.linkRoute[ k ] ) {
                        short dPointFrom = this.linkFrom[ k ];
                        // nodeStations must already be loaded, since the link's node indexes are
                        // mapped to station ids here.
                        short ddStationFrom = this.nodeStations[ dPointFrom ];
                        int dFromTz = this.getStationTimeZone( ddStationFrom );
                        int dFromRegion = this.getStationRegion( ddStationFrom );
                        
                        short dPointTo = this.linkTo[ k ];
                        short ddStationTo = this.nodeStations[ dPointTo ];
                        int dToTz = this.getStationTimeZone( ddStationTo );
                        int dToRegion = this.getStationRegion( ddStationTo );
                        
                        // stops takes the link's cost, weight and distance take the from and to
                        // station ids, and fromNode and toNode take each end station's mapX and
                        // mapY, which is what getStationTimeZone and getStationRegion return.
                        rl.stops = this.linkCost[ k ];
                        rl.weight = ddStationFrom;
                        rl.fromNode = new Point2( dFromTz, dFromRegion );
                        rl.toNode = new Point2( dToTz, dToRegion );
                        rl.distance = ddStationTo;
                    }
                }
            }
            
            // Wrapped after all links are read, so every special route appears once in
            // walkingLinks, including any that no link matched; calling loadLinks again would
            // append them again.
            for( RouteLink rl : this.specialRoutes ) {
                this.walkingLinks.add( new WalkingConnection( rl ) );
            }
            
            dis.close();
        } catch ( Exception e2 ) {
            e2.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e2 ) {
                e2.printStackTrace();
            }
        }
    }
    
    /**
     * Reads stations.dat into the stations map, one variable-length record per station.
     */
    public final void loadStations() throws IOException {
        Logger.debug( "DataManager", "loading stations" );
        
        InputStream is = this.openStream( this.dataLocation + "stations.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            short n = dis.readShort();
            
            Logger.debug( "DataManager", "n=" + n );
            
            for( short i = 0; i < n; i++ ) {
                short assignedStationId = dis.readShort();
                String latitude = dis.readUTF();
                String longitude = dis.readUTF();
                short mapX = dis.readShort();
                short mapY = dis.readShort();
                boolean isHomeStation = dis.readBoolean();
                // Several flags and strings in the record are read only to advance the stream and
                // are not stored.
                boolean hasLifebelt = dis.readBoolean();
                boolean hasFirstAid = dis.readBoolean();
                boolean hasDefib = dis.readBoolean();
                boolean hasPublicInfo = dis.readBoolean();
                boolean hasTicketMachine = dis.readBoolean();
                boolean isOpen = dis.readBoolean();
                boolean hasStationInfo = dis.readBoolean();
                boolean isMyTrainsStation = dis.readBoolean();
                boolean hasDisabledAccess = dis.readBoolean();
                short nameOffset = dis.readShort();
                String stationCode = dis.readUTF();
                String stationName = dis.readUTF();
                String stationShortName = dis.readUTF();
                String openStatus = dis.readUTF();
                boolean isNationalRail = dis.readBoolean();
                byte nodeCount = dis.readByte();
                // nodeCount is a signed byte, so a station can list at most 127 nodes.
                short[] nodeList = new short[ (int) nodeCount ];
                
                for( int j = 0; j < nodeCount; j++ ) {
                    nodeList[ j ] = dis.readShort();
                }
                
                // With several flagged stations the last one read wins.
                if( isHomeStation )
                    this.homeStation = assignedStationId;
                
                StationInfo station = new StationInfo( assignedStationId, nodeList, latitude, longitude, mapX, mapY,
                                nameOffset, isOpen, hasStationInfo, isMyTrainsStation, hasDisabledAccess, stationCode,
                                stationName, openStatus, false );
                
                // StationInfo is keyed by the id from the file, not by loop position.
                this.stations.put( (int) assignedStationId, station );
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads station_codes.dat and appends each entry to stationCodes; the description is read and
     * dropped. Entries are appended, not replaced, so a second call duplicates them.
     */
    public final void loadStationCodes() throws IOException {
        Logger.debug( "DataManager", "loading station codes" );
        
        InputStream is = this.openStream( this.dataLocation + "station_codes.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            short n = dis.readShort();
            
            Logger.debug( "DataManager", "n=" + n );
            
            for( short i = 0; i < n; i++ ) {
                String stationCode = dis.readUTF();
                short lineCode = dis.readShort();
                String description = dis.readUTF();
                
                LineCode code = new LineCode( stationCode, lineCode );
                this.stationCodes.add( code );
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads timezones.dat into timeZones in file order; description and includesCentral are read
     * only to advance the stream.
     */
    public final void loadTimeZones() throws IOException {
        Logger.debug( "DataManager", "loading time zones" );
        
        InputStream is = this.openStream( this.dataLocation + "timezones.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            int n = dis.readShort();
            
            this.timeZones = new TimeZoneFlags[ n ];
            
            for( int i = 0; i < n; i++ ) {
                String description = dis.readUTF();
                short flags = dis.readShort();
                boolean includesCentral = dis.readBoolean();
                boolean isDefault = dis.readBoolean();
                
                TimeZoneFlags tzf = new TimeZoneFlags( flags );
                this.timeZones[ i ] = tzf;
                
                // Stores the flags value itself; if several entries are marked default, the last
                // one wins.
                if( isDefault )
                    this.defaultTimeZone = flags;
                
                Logger.debug( "DataManager", "---------------------------------" );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads routes.dat into routes, indexed by each record's own route id k, and collects the
     * special routes.
     */
    public final void loadRoutes() throws IOException {
        // Created before the file is opened, so loadLinks can iterate it even when routes.dat is
        // missing.
        this.specialRoutes = new ArrayList<RouteLink>();
        
        InputStream is = this.openStream( this.dataLocation + "routes.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            short n = dis.readShort();
            
            Logger.debug( "DataManager", "n=" + n );
            
            this.routes = new LinkInfo[ n ];
            
            for( short i = 0; i < n; i++ ) {
                short k = dis.readShort();
                short lineId = dis.readShort();
                
                // Requires lines to be loaded. A route whose line id equals the last slot, for
                // example 14 when lines has 15 slots, becomes a RouteLink keyed by its route id k.
                if( lineId == this.lines.length - 1 ) {
                    RouteLink rl = new RouteLink();
                    rl.lineCode = k;
                    this.specialRoutes.add( rl );
                }
                
                boolean isOneWay = dis.readBoolean();
                short directionChangeFlag = dis.readShort();
                // Read only to advance the stream.
                short timeZone = dis.readShort();
                
                this.routes[ k ] = new LinkInfo( lineId, isOneWay, directionChangeFlag );
            }
            
        } catch ( IOException e ) {
            Logger.error( "DataManager", "Error loading Routes" );
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads node.dat in two passes over the same node count: first node-to-station and
     * node-to-route pairs keyed by node id, then each node's link list in node order 0, 1, 2 and
     * so on.
     */
    public final void loadNodes() throws IOException {
        InputStream is = this.openStream( this.dataLocation + "node.dat" );
        
        if( is == null ) {
            return;
        }
        
        DataInputStream dis = new DataInputStream( is );
        
        try {
            short nodeCount = dis.readShort();
            short arcCount = dis.readShort();
            Logger.debug( "DataManager", "reading " + nodeCount + " nodes" );
            
            this.nodeStations = new short[ nodeCount ];
            this.nodeRoutes = new byte[ nodeCount ];
            this.nodeLinkStart = new short[ nodeCount ];
            this.nodeLinkCount = new byte[ nodeCount ];
            this.nodeLinks = new short[ arcCount ];
            
            for( short i = 0; i < nodeCount; i++ ) {
                short node = dis.readShort();
                this.nodeStations[ node ] = dis.readShort();
                // Stored as a short in the file but narrowed to byte, so route indexes must fit in
                // a signed byte.
                this.nodeRoutes[ node ] = (byte) dis.readShort();
            }
            
            // Offsets are a running total of the counts; for example counts 2, 0, 3 give starts 0,
            // 2, 2, and node 2's links are nodeLinks[2] to nodeLinks[4]. The counts must add up to
            // arcCount, and startIdx is a short, so the total must stay within its range.
            short startIdx = 0;
            
            for( short i = 0; i < nodeCount; i++ ) {
                this.nodeLinkStart[ i ] = startIdx;
                this.nodeLinkCount[ i ] = dis.readByte();
                
                for( int j = 0; j < this.nodeLinkCount[ i ]; j++ ) {
                    this.nodeLinks[ startIdx++ ] = dis.readShort();
                }
            }
        } catch ( Exception e2 ) {
            e2.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch ( Exception e2 ) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads pois.dat into pointsOfInterest, placing each entry at the slot named by its code;
     * latitude and longitude arrive as text and are parsed with Double.valueOf. A
     * FileNotFoundException from openStream is logged.
     */
    public final void loadPois() throws IOException {
        InputStream is;
        
        try {
            is = this.openStream( this.dataLocation + "pois.dat" );
            
            if( is == null ) {
                return;
            }
            
            DataInputStream dis = new DataInputStream( is );
            
            try {
                short n = dis.readShort();
                
                this.pointsOfInterest = new PointOfInterest[ n ];
                
                for( short i = 0; i < n; i++ ) {
                    short code = dis.readShort();
                    
                    String name = dis.readUTF();
                    String buildingName = dis.readUTF();
                    String street = dis.readUTF();
                    String town = dis.readUTF();
                    String postcode = dis.readUTF();
                    String type = dis.readUTF();
                    String latitude = dis.readUTF();
                    String longitude = dis.readUTF();
                    String website = dis.readUTF();
                    
                    PointOfInterest poi = new PointOfInterest( code, name, buildingName, street, town, postcode,
                                    type, Double.valueOf( latitude ), Double.valueOf( longitude ), website );
                    
                    this.pointsOfInterest[ code ] = poi;
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        } catch ( FileNotFoundException e ) {
            Logger.error( "DataManager", "POI file not present" );
        }
    }

    
    /**
     * Returns the map's live key set, so it reflects later changes to stations and has no defined
     * order.
     */
    public Set<Integer> getStationIds() {
        return this.stations.keySet();
    }

    public StationInfo getStation( int id ) {
        return this.stations.get( id );
    }
    
    /**
     * -1 maps to null; any other id outside the array throws.
     */
    public Line getLine( int id ) {
        if( id == -1 )
            return null;
        
        return this.lines[ id ];
    }
    
    /**
     * Case-insensitive match on serverId among lines that are both real routes and active; the
     * first match in code order wins.
     */
    public Line findLineByServerId( String serverId ) {
        for( Line line : this.lines ) {
            if( line.isRealRoute && line.lineStatus ) {
                if( line.serverId.equalsIgnoreCase( serverId ) ) {
                    return line;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Unlike findLineByServerId, checks every line regardless of status and compares
     * case-sensitively.
     */
    public Line findLineByServerIdExact( String serverId ) {
        for( Line line : this.lines ) {
            if( line.serverId.equals( serverId ) ) {
                return line;
            }
        }
        
        return null;
    }
    
    /**
     * Case-insensitive, over every line; the first match in code order wins.
     */
    public Line findLineBySymbol( String symbol ) {
        for( Line line : this.lines ) {
            if( line.lineSymbol.equalsIgnoreCase( symbol ) ) {
                return line;
            }
        }
        
        return null;
    }
    
    /**
     * The list is built once and the same instance is returned each time, so changes a caller
     * makes to it affect later calls.
     */
    public ArrayList<Line> getActiveLines() {
        if( this.activeLines == null ) {
            this.activeLines = new ArrayList<Line>();
            
            for( Line line : this.lines ) {
                if( line.isRealRoute && line.lineStatus ) {
                    this.activeLines.add( line );
                }
            }
        }
        
        return this.activeLines;
    }
    
    /**
     * Returns the station's lines, either all of them or only those with serviceType 3, sorted by
     * lineSymbol; a negative index gives an empty list.
     */
    public ArrayList<Line> getLinesAtStation( int stationIndex, boolean nightTubeOnly ) {
        ArrayList arrayList = new ArrayList();
        
        if( stationIndex >= 0 ) {
            // Always asks for all lines and applies the serviceType filter below instead, so the
            // two filters are not stacked.
            short[] lineIds = this.getStationLines( stationIndex, false );
            
            for( short lineId : lineIds ) {
                Line line = this.getLine( lineId );
                
                if( !nightTubeOnly )
                    arrayList.add( line );
                else if( ( nightTubeOnly ) && ( line.serviceType == 3 ) )
                    arrayList.add( line );
            }
            
            // sort by line symbol, lines without a symbol go last
            Collections.sort( arrayList, new Comparator() {
                public int compare( Object o1, Object o2 ) {
                    Line _o1 = ( Line ) o1;
                    Line _o2 = ( Line ) o2;
                    
                    int i = 1;
                    if( _o1.lineSymbol == null ) {
                        i = _o2.lineSymbol == null ? 0 : 1;
                    } else if( _o2.lineSymbol != null ) {
                        // When both symbols are present they are compared as strings.
                        i = _o1.lineSymbol.compareTo( _o2.lineSymbol );
                    }
                    
                    return i;
                }
            } );
        }
        
        return arrayList;
    }
    
    /**
     * Linear scan by id, so it works whatever slot the entry occupies; returns null when none
     * matches or nothing was loaded.
     */
    public PointOfInterest getPointOfInterest( short pointOfInterestId ) {
        if( this.pointsOfInterest != null ) {
            for( PointOfInterest poi : this.pointsOfInterest ) {
                if( poi.getId() == pointOfInterestId ) {
                    return poi;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the identity of the first point whose location string equals the argument, or -1
     * when none does.
     */
    public int findPoiIdByLocation( String location ) {
        if( this.pointsOfInterest != null ) {
            for( PointOfInterest poi : this.pointsOfInterest ) {
                if( poi.getLocation().equals( location ) ) {
                    return poi.getIdentity();
                }
            }
        }
        
        return -1;
    }

    public StationInfo getStationAt(int id) {
    	return stations.get(id);
    }

	/**
	 * An unknown code gives index -1, so this returns whatever is stored under -1, normally null.
	 */
	public StationInfo getStationByCode(String _stationCode) {
		return getStationAt(indexOfStationCode(_stationCode));
	}

	/**
	 * Linear scan over station ids in HashMap order, so with a duplicate code which station is
	 * returned is not defined; returns -1 when none matches.
	 */
	public int indexOfStationCode(String _stationCode) {
		for(int n : stations.keySet()) {
			if(_stationCode.equals(getStation(n).stationCode)) {
				return n;
			}
		}
		
		return -1;
	}
    
    /**
     * True only for an existing station with hasStationInfo set; -1 and unknown ids give false.
     */
    public Boolean isStationMarked( int station ) {
        if( station != -1 ) {
            StationInfo s = this.stations.get( station );
            if( ( s != null ) && ( s.hasStationInfo ) ) {
                return true;
            }
        }
        return false;
    }
    
    public String getStationShortName( int station ) {
        StationInfo s = this.stations.get( station );
        return s.latitude;
    }
    
    /** Returns the sorted ids of the real lines serving the station's nodes. */
    public short[] getStationLines( int station, boolean nightTubeOnly ) {
        StationInfo s = this.stations.get( station );
        int idx;
        if( s != null ) {
            short[] nodeIds = s.nodeIndexes;
            Hashtable lines = new Hashtable();

            for( short nodeId : nodeIds ) {
                if ( ( this.routes == null ) || ( this.nodeRoutes == null )) {
                    continue;
                }

                Short routeId = this.routes[ this.nodeRoutes[ nodeId ] ].routeId;
                Line l = this.getLine( routeId.shortValue() );

                if( !l.isRealRoute ) {
                    continue;
                }
                
                if( ( nightTubeOnly && ( l.serviceType == 3 ) ) || ( !nightTubeOnly ) ) {
                    lines.put( routeId, routeId );
                }
            }
            
            idx = 0;
            short[] codes = new short[ lines.size() ];
            Enumeration lineCodes = lines.keys();
            while( lineCodes.hasMoreElements() ) {
                codes[ idx++ ] = ( (Short) lineCodes.nextElement() ).shortValue();
            }
            
            // Hashtable key order is unspecified, so sorting gives callers a fixed ascending
            // order.
            Arrays.sort( codes );
            
            return codes;
        } else {
            return new short[ 0 ];
        }
    }
    
    public String getStationLongName( int station ) {
        return (this.stations.get( station )).longitude;
    }
    
    /**
     * Looks the argument up as a station id and returns that station's mapX, or 0 when there is no
     * such station.
     */
    public int getStationTimeZone( int node ) {
        StationInfo s = this.stations.get( node );
        if( s != null ) {
            return ( s.mapX );
        } else {
            return 0;
        }
    }
    
    /**
     * Same lookup as getStationTimeZone but returns mapY, or 0 when the station is missing.
     */
    public int getStationRegion( int node ) {
        StationInfo s = stations.get( node );
        if( s != null ) {
            return ( s.mapY );
        } else {
            return 0;
        }
    }
    
    /**
     * A negative index returns the home station's name. Otherwise the name is followed by every
     * station code whose lineId equals index: codes A1 and B2 build "A1, B2, ", trimming the last
     * two characters leaves "A1, B2", and the result is "Name (A1, B2)". Any exception yields "".
     */
    public String getStationDisplayName( int index ) {
        try {
            if( index < 0 ) {

                StationInfo station = this.getStation(this.homeStation);
                int offset = station.nameOffset;

                return this.readString(offset);
            } else {
                String s = "";
                for( int n = 0; n < this.stationCodes.size(); n ++ ) {
                    if (this.stationCodes.get(n).lineId == index) {
                        s += this.stationCodes.get(n).code + ", ";
                    }
                }

                // No matching codes, so the plain name is returned without brackets.
                if (s.length() < 1) {
                    return this.readString(this.stations.get(index).nameOffset);
                }
                s = this.readString(this.stations.get(index).nameOffset) + " (" + s.substring(0, s.length() - 2) + ")";
                return s;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /** The station's name from strings.dat, without its station codes (route planner, station screens). */
    public String getStationName( int station ) {
        // An unknown station throws inside the try, which gives "".
        try {
            return this.readString( this.stations.get( station ).nameOffset );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * An unknown code becomes -1, which getStationDisplayName treats as a request for the home
     * station's name.
     */
    public String getStationDisplayNameByCode( String code ) {

        try {
            return this.getStationDisplayName(this.indexOfStationCode(code));
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns "" rather than null for an unknown id.
     */
    public String getStationId( int id ) {
        StationInfo s = this.stations.get( Integer.valueOf( id ) );
        if( s != null ) {
            return s.stationCode;
        } else {
            return "";
        }
    }
    
    /**
     * Reads a string entry from strings.dat, which is loaded into memory on first use.
     * Each entry is a short, a length short and that many bytes.
     */
    public final String readString( int offset ) throws IOException {
        // A read failure leaves stringData null, so this call returns null and the next call tries
        // to load the file again.
        if( this.stringData == null ) {
            InputStream is = this.openStream( this.dataLocation + "strings.dat" );
            
            DataInputBuffer buffer = null;
            
            if( is != null ) {
                DataInputStream dis = new DataInputStream( is );
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] data = new byte[ 8192 ];
                
                try {
                    // Copies the whole stream into memory in 8 KB chunks until read returns -1.
                    for( int fetched; -1 != ( fetched = dis.read( data ) ); ) {
                        baos.write( data, 0, fetched );
                    }
                    buffer = new DataInputBuffer( baos.toByteArray() );
                } catch ( Exception e ) {}
            }
            
            this.stringData = buffer;
        }
        
        if( this.stringData == null ) {
            return null;
        }
        
        try {
            this.stringData.seek( offset );
            
            this.lastStringLength = this.stringData.readShort();
            int stringLength = this.stringData.readShort();
            
            // An entry with zero length gives null, not "".
            if( stringLength == 0 ) {
                return null;
            } else {
                byte[] stringBytes = new byte[ stringLength ];
                for( int i = 0; i < stringLength; i++ ) {
                    stringBytes[ i ] = this.stringData.readByte();
                }
                // Decodes the bytes with the platform default charset.
                String s = new String( stringBytes );
                
                return s;
            }
        } catch ( Exception e ) {
            // On any read error the buffer is closed and null is returned.
            e.printStackTrace();
            
            if( this.stringData != null ) {
                try {
                    this.stringData.close();
                } catch ( Exception e1 ) {
                    e.printStackTrace();
                }
            }
        }
        
        return null;
    }
    
    /** Relaxes every usable link leaving routeNode, adding or updating the nodes at its far end. */
    public final void relaxLinks( Hashtable<Integer, RouteNodeBase> routingNodes, Vector<RouteNodeBase> candidateNodes,
                    RouteNodeBase routeNode, boolean fastestRoute, int accessFlag ) {

        // Walks this node's slice of nodeLinks; a link is stored once for both ends, so the
        // destination is whichever end is not this node.
        short rnId = routeNode.nodeIndex;

        for( int i = 0; i < this.nodeLinkCount[ rnId ]; i++ ) {
            short lIdx = this.nodeLinks[ this.nodeLinkStart[ rnId ] + i ];
            short destId;

            if( this.linkFrom[ lIdx ] == routeNode.nodeIndex ) {
                destId = this.linkTo[ lIdx ];
            } else {
                destId = this.linkFrom[ lIdx ];
            }

            int factorUnknownCost = 9999;
            int winningRouteWeight = 6;
            int routeWeight;
            
            short routeId = this.linkRoute[ lIdx ];
            LinkInfo routeInfo = ( routeId != -1 ) ? this.routes[ routeId ] : null;
            
            Integer nodeKey;
            boolean traversingForward = ( this.linkFrom[ lIdx ] == routeNode.nodeIndex );
            boolean canTraverseLink = true;

            // accessFlag is a bit mask: a link is usable only if it shares at least one bit with
            // its route's oneWayFlag. Links with no route skip both this check and the direction
            // check below.
            if( ( routeInfo != null ) && ( ( accessFlag & routeInfo.oneWayFlag ) == 0 ) ) {
                canTraverseLink = false;
            }
            
            if( !canTraverseLink ) {
                continue;
            }
            
            // Travelling from linkTo back to linkFrom is barred when the route's lineFlag is set.
            if( !traversingForward && routeInfo != null && routeInfo.lineFlag ) {
                canTraverseLink = false;
            }
            
            if( !canTraverseLink ) {
                continue;
            }
            
            // Routed links cost their linkCost; links with no route cost 6 when fastestRoute is
            // set and 9999 otherwise.
            if( routeInfo != null ) {
                routeWeight = this.linkCost[ lIdx ];
            } else {
                routeWeight = ( fastestRoute ) ? winningRouteWeight : factorUnknownCost;
            }
            
            // Costs add up along the path: from a node at cost 10, a link of cost 4 gives 14,
            // while an unrouted link gives 16 in fastest mode and 10009 otherwise.
            routeWeight = routeNode.cost + routeWeight;
            nodeKey = (int) destId;
            RouteNodeBase newRouteNode = routingNodes.get( nodeKey );
            
            // First time this destination is reached: record its cost and predecessor, and
            // register it in both the ordered candidate list and the lookup table.
            if( newRouteNode == null ) {
                newRouteNode = new RouteNode( destId );
                newRouteNode.cost = routeWeight;
                newRouteNode.prevRouteNode = routeNode;
                newRouteNode.prevLinkIndex = lIdx;
                insertCandidateSorted( candidateNodes, newRouteNode );
                routingNodes.put( nodeKey, newRouteNode );
            } else if( routeWeight < newRouteNode.cost ) {
                candidateNodes.removeElement( newRouteNode );
                newRouteNode.cost = routeWeight;
                newRouteNode.prevRouteNode = routeNode;
                newRouteNode.prevLinkIndex = lIdx;
                insertCandidateSorted( candidateNodes, newRouteNode );
            }
        }
    }
    
    /**
     * Loaders treat a null return as an absent file; loadDirections and loadPois also accept a
     * FileNotFoundException for that.
     */
    public abstract InputStream openStream( String fn ) throws IOException;

    /** Inserts rn into v, keeping v ordered by ascending cost (binary search). */
    public final void insertCandidateSorted( Vector<RouteNodeBase> v, RouteNodeBase rn ) {
        // Lists of size 0 and 1 are handled directly; otherwise a cost below the first goes to the
        // front, one above the last to the end, and a binary search narrows l and h until they are
        // adjacent and inserts at h. For costs [2, 5, 7, 9] and 6: m=1 (5) sets l=1, m=2 (7) sets
        // h=2, so 6 goes in at index 2, keeping the lowest cost at index 0.
        int h, m, l;
        h = v.size();
        
        if( h == 0 ) {
            v.addElement( rn );
            return;
        }
        
        if( h == 1 ) {
            int tv = v.firstElement().cost;
            // A tie with the single element goes after it.
            v.insertElementAt( rn, rn.cost < tv ? 0 : 1 );
            return;
        }
        
        l = 0;
        h--;
        
        int lv = v.elementAt( l ).cost;
        int hv = v.elementAt( h ).cost;
        int tv = rn.cost;
        
        if( tv < lv ) {
            v.insertElementAt( rn, 0 );
            return;
        }
        
        if( tv > hv ) {
            v.insertElementAt( rn, v.size() );
            return;
        }
        
        while( h - l != 1 ) {
            m = ( h + l ) / 2;
            
            int mv = v.elementAt( m ).cost;
            
            // An equal cost is inserted at m, next to the equal entry, so the order among equal
            // costs is not defined.
            if( tv == mv ) {
                v.insertElementAt( rn, m );
                return;
            }
            
            if( tv > mv ) {
                l = m;
            } else {
                h = m;
            }
        }
        
        v.insertElementAt( rn, h );
    }
    
}
