create table sqllog (date date, duration bigint, sql varchar, args varchar);
