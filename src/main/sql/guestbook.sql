CREATE DATABASE IF NOT EXISTS guestbook;
CREATE USER IF NOT EXISTS 'guestbook'@'%' IDENTIFIED BY 'guestbook';
GRANT ALL ON guestbook.* TO 'guestbook'@'%';
CREATE TABLE IF NOT EXISTS guestbook.guestbook (name VARCHAR(100), address VARCHAR(255));
