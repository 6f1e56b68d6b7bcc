v=1;
CREATE TABLE HOS (id INTEGER PRIMARY KEY AUTOINCREMENT, cycleReset INTEGER, shiftReset INTEGER, driverName TEXT, driverNo TEXT);
CREATE TABLE HOSDay (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, revision INTEGER, inspected INTEGER, defferal INTEGER, signTime INTEGER, shippingDoc TEXT, shipper TEXT, driverName TEXT, signDriver TEXT, signCoDriver TEXT, clientId TEXT, serverId INTEGER, carrierName TEXT, carrierAddress TEXT, homeAddress TEXT);
CREATE TABLE HOSStatus (id INTEGER PRIMARY KEY AUTOINCREMENT, hosDayId INTEGER, serverId INTEGER, status INTEGER, eventTime INTEGER, tsTime INTEGER, city TEXT, province TEXT, lat TEXT, lon TEXT, comments TEXT);
CREATE TABLE HOSVehicle (id INTEGER PRIMARY KEY AUTOINCREMENT, hosDayId INTEGER, serverId INTEGER, eventTime INTEGER, type INTEGER, startOdometer INTEGER, kms INTEGER, vin TEXT, license TEXT);
