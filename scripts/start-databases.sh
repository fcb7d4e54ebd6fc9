#!/usr/bin/env bash
# Installs the MariaDB and PostgreSQL servers when they are absent, starts them, and loads the
# example databases: "playlist" (MariaDB) for the operation executor and its demos, and an empty
# "tintin" (PostgreSQL) for the assertion tool, which connects as the operating-system user.
# Run as root (apt-get, and the servers' administrators).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! dpkg -s mariadb-server postgresql >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server postgresql >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
pg_lsclusters -h | grep -q online || service postgresql start

mariadb < 004_operationexecutorDEMO/playlistDEMO/playlist.sql

# The JDBC driver logs in over TCP as the operating-system user; its password is kept in ~/.pgpass.
user=$(id -un)
touch ~/.pgpass
password=$(sed -n 's/^localhost:\*:\*:'"$user"':\(.*\)$/\1/p' ~/.pgpass | head -n 1)
if [ -z "$password" ]; then
    password=$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')
    # First, so that it wins over any older line for this server.
    { echo "localhost:*:*:$user:$password"; cat ~/.pgpass; } > ~/.pgpass.new
    mv ~/.pgpass.new ~/.pgpass
fi
chmod 600 ~/.pgpass
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v user="$user" -v password="$password" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN SUPERUSER', :'user') WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
ALTER ROLE :"user" PASSWORD :'password';
SELECT format('CREATE DATABASE tintin OWNER %I', :'user') WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'tintin') \gexec
SQL
