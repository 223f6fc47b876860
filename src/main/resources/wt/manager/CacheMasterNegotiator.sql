CREATE TABLE IF NOT EXISTS RMIStubs (Name varchar(200) PRIMARY KEY, UpdateCount bigint NOT NULL, LastTouchTime timestamptz, LeaseSeconds integer, Stub bytea)

CREATE TABLE IF NOT EXISTS HandshakeLocks (Name varchar(200) PRIMARY KEY)
