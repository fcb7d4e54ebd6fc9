-- Playlist example database for MariaDB: run as the server's administrator (mariadb < playlist.sql).
-- Loading it again starts the example afresh.
DROP DATABASE IF EXISTS playlist;
CREATE DATABASE playlist;
CREATE USER IF NOT EXISTS 'playlist'@'localhost' IDENTIFIED BY 'playlist';
GRANT ALL PRIVILEGES ON playlist.* TO 'playlist'@'localhost';
USE playlist;

CREATE TABLE artist (name VARCHAR(100) PRIMARY KEY, rating INT);
CREATE TABLE album (title VARCHAR(100) PRIMARY KEY, releasedate DATE, artist VARCHAR(100));
CREATE TABLE track (number INT, title VARCHAR(100) PRIMARY KEY, duration INT, album VARCHAR(100), playlist VARCHAR(100) NULL);
CREATE TABLE playlist (name VARCHAR(100) PRIMARY KEY);
CREATE TABLE playlisttrack (title VARCHAR(100) PRIMARY KEY);
CREATE TABLE selectedartist (name VARCHAR(100) PRIMARY KEY);
CREATE TABLE selectedtrack (title VARCHAR(100) PRIMARY KEY);

-- The pending insertions and deletions of each predicate of playlist-map.txt, with its attributes.
CREATE TABLE ins_artist (name VARCHAR(100));
CREATE TABLE del_artist (name VARCHAR(100));
CREATE TABLE ins_album (title VARCHAR(100));
CREATE TABLE del_album (title VARCHAR(100));
CREATE TABLE ins_albumartist (title VARCHAR(100), artist VARCHAR(100));
CREATE TABLE del_albumartist (title VARCHAR(100), artist VARCHAR(100));
CREATE TABLE ins_track (title VARCHAR(100));
CREATE TABLE del_track (title VARCHAR(100));
CREATE TABLE ins_trackalbum (title VARCHAR(100), album VARCHAR(100));
CREATE TABLE del_trackalbum (title VARCHAR(100), album VARCHAR(100));
CREATE TABLE ins_trackplaylist (title VARCHAR(100), playlist VARCHAR(100));
CREATE TABLE del_trackplaylist (title VARCHAR(100), playlist VARCHAR(100));
CREATE TABLE ins_playlist (name VARCHAR(100));
CREATE TABLE del_playlist (name VARCHAR(100));
CREATE TABLE ins_playlisttrack (title VARCHAR(100));
CREATE TABLE del_playlisttrack (title VARCHAR(100));
CREATE TABLE ins_selectedartist (name VARCHAR(100));
CREATE TABLE del_selectedartist (name VARCHAR(100));
CREATE TABLE ins_selectedtrack (title VARCHAR(100));
CREATE TABLE del_selectedtrack (title VARCHAR(100));
